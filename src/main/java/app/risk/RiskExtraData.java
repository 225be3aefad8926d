/*
 * Gson model of the extra_data object inside a response's meta JSON, holding the check type,
 * request id and token, the nested RiskInfo, and the uid and sid used to build a whitewash
 * request.
 */
package app.risk;

import com.google.gson.annotations.SerializedName;

import json.adapter.JsonUtils;

import org.json.JSONObject;

public class RiskExtraData {
    @SerializedName("change_check_type")
    public String changeCheckType;

    @SerializedName("request_id")
    public String requestId;

    @SerializedName("request_token")
    public String requestToken;

    @SerializedName("risk_info")
    public RiskInfo riskInfo;

    public long uid;
    public String sid;

    public static RiskExtraData fromNetResponse(String metaData) {
        try {
            // optJSONObject yields null for a missing or non-object extra_data, so input such as
            // "{}" returns null; malformed JSON throws, is printed, and also returns null.
            JSONObject metaDataResultObject = new JSONObject(metaData).optJSONObject("extra_data");
            if (metaDataResultObject != null) {
                return JsonUtils.getGson().fromJson(metaDataResultObject.toString(), RiskExtraData.class);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return null;
    }
}
