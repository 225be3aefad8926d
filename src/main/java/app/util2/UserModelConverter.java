/*
 * Parses each user's originUserModel JSON into a HashMap and collects the maps in input order.
 */
package app.util2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.im.model.DefaultUserInfo;

import json.adapter.JsonUtils;

import app.log2.IKLog;

public class UserModelConverter {
    public static List<Map> convertUserModels(List<DefaultUserInfo> users) {
        List<Map> originUserModelList = new ArrayList<>();

        // users must not be null; an empty list returns a new empty list.
        if (users.isEmpty()) {
            return originUserModelList;
        }

        // The try covers the whole loop, so one parse failure logs and returns only the maps
        // parsed before it.
        try {
            for (DefaultUserInfo defaultUserInfo : users) {
                // A null originUserModel makes Gson return null, and that null is added as an
                // entry.
                Map originMap = JsonUtils.getGson().fromJson(defaultUserInfo.originUserModel, HashMap.class);
                originUserModelList.add(originMap);
            }
        } catch (Exception e) {
            IKLog.error("NWIMSDK", "解析userModel失败");
        }

        return originUserModelList;
    }
}
