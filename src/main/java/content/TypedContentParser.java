/*
 * Builds a MemberChangeContent from the content string, plus an Integer type and a users list
 * taken from the nested real_data_content_only_for_flutter map.
 */
package content;

import app.im.message.MemberChangeContent;
import app.im.model.UserInfo;
import app.util7.GsonProvider;

import com.google.gson.reflect.TypeToken;
import app.imchat.result.MapToken;

import java.util.List;
import java.util.Map;

public class TypedContentParser implements ContentParser {

    @Override
    public void parse(MapToken token, Map dataMap) {
        MemberChangeContent content = new MemberChangeContent();
        Map txtContent = (Map) dataMap.get("real_data_content_only_for_flutter");

        content.content = (String) dataMap.get("content");
        content.type = (Integer) txtContent.get("type");
        // Round-trips the raw users value through a Gson JSON tree, so that untyped maps become
        // UserInfo objects through the TypeToken's generic list type.
        content.users = GsonProvider.getGson().fromJson(GsonProvider.getGson().toJsonTree(txtContent.get("users")),
                new TypeToken<List<UserInfo>>() {}.getType());

        token.content = content;
    }
}
