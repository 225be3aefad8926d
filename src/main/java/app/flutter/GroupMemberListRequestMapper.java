/*
 * Builds a cursor-based GroupCursorRequest from a Flutter call: the cursor string, target_id as
 * the group id, and an opaque extra value.
 */
package app.flutter;

import io.flutter.plugin.common.MethodCall;

import app.util2.NumberConverter;
import tech.fenmeria.newimcomponent.api.model.request.GroupCursorRequest;

/**
 * Group paging (cursor) request mapper.
 */
public class GroupMemberListRequestMapper {

    public static GroupCursorRequest parse(MethodCall call){
        Object extra = call.argument("extra");
        String cursor = call.argument("cursor");
        long target_id = NumberConverter.toLong( call.argument("target_id") );

        GroupCursorRequest groupCursorRequest = new GroupCursorRequest();
        // cursor is null when the key is absent and is stored unchanged.
        groupCursorRequest.cursor = cursor;
        groupCursorRequest.groupId = target_id;
        groupCursorRequest.extra = extra;
        return groupCursorRequest;
    }
}
