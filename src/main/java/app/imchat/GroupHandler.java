/*
 * Bridges Flutter method-channel calls to the IM SDK's group operations: create, join, quit, kick
 * out, dismiss and list members. registerHandlers binds six method names on the router to the
 * handler methods. Each handler reads its arguments from the MethodCall, fills a request object,
 * and calls the matching ImSdk method with a payload class and a callback. Success payloads pass
 * through GsonHelper.convertToMap and ResultMaps.dataResult, and SDK errors become
 * ResultMaps.errorResult. Both outcomes reach Dart through result.success, so Dart tells them
 * apart by the map contents rather than by a platform error.
 */
package app.imchat;

import com.google.gson.reflect.TypeToken;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import app.flutter.bridge.ImMethodRouter;

import java.util.List;
import java.util.Map;

import app.imchat.result.JsonElementCollectionToken;
import app.imchat.result.JsonElementDequeToken;
import app.imchat.result.JsonElementQueueToken;
import app.imchat.result.JsonElementSetToken;
import app.imchat.result.JsonElementToken;
import app.imchat.result.MapMapToken;
import app.imchat.result.ResultMaps;

import app.flutter.GroupMemberListRequestMapper;

import app.util2.GsonHelper;
import app.util2.NumberConverter;

import app.im.sdk.ImSdk;

import app.im.callback.ItemResultCallback;

import rx.functions.Action1;

import tech.fenmeria.newimcomponent.api.model.request.GroupCreateRequest;
import tech.fenmeria.newimcomponent.api.model.request.GroupIdRequest;
import tech.fenmeria.newimcomponent.api.model.request.GroupInviteRequest;
import tech.fenmeria.newimcomponent.api.model.request.GroupMemberRequest;
import tech.fenmeria.newimcomponent.api.model.request.GroupRequest;

/**
 * 本地群组功能相关操作
 *
 */
public class GroupHandler {

    /**
     * Router the method names are registered on; set once by the constructor.
     */
    public ImMethodRouter channel;

    public GroupHandler(ImMethodRouter channel) {
        this.channel = channel;
    }

    /**
     * Binds each Dart method name to a handler. The string keys must match what the Dart side
     * invokes, so renaming one here breaks that call.
     */
    public void registerHandlers() {
        channel.register("createGroup", this::createGroup);
        channel.register("joinGroup", this::joinGroup);
        channel.register("quitGroup", this::quitGroup);
        channel.register("kickoutGroup", this::kickoutGroup);
        channel.register("dismissGroup", this::dismissGroup);
        channel.register("getGroupMemberList", this::getGroupMemberList);
    }

    /**
     * Creates a group from portrait, name, member_array and extra. member_array arrives as a JSON
     * string rather than a list and is deserialized against a List<Long> TypeToken.
     */
    public final void createGroup(MethodCall call, MethodChannel.Result result) {
        // These casts throw ClassCastException if Dart sends a non-string value for the key.
        String portrait = (String) call.argument("portrait");
        String groupName = (String) call.argument("name");
        String member_array = (String) call.argument("member_array");
        List groupMemberIds = GsonHelper.getInstance().fromJson3(member_array, new TypeToken<List<Long>>() {
        });
        // extra is passed through untyped, as whatever object the channel decoded.
        Object extra = call.argument("extra");

        GroupCreateRequest request = new GroupCreateRequest();
        request.memberIds = groupMemberIds;
        request.portrait = portrait;
        request.groupName = groupName;
        request.extra = extra;

        // JsonElementToken.class tells the SDK which type to build the success payload as, and the
        // callback's type parameter must match it.
        ImSdk.getInstance().createGroup(request, JsonElementToken.class, new ItemResultCallback<JsonElementToken>() {

            @Override
            public void onItem(JsonElementToken data) {
                GsonHelper.getInstance().convertToMap(data, new Action1<Map>() {
                    @Override
                    public void call(Map map) {
                        // The reply is sent only from inside this Action1, after the payload has
                        // been turned into a Map.
                        result.success(ResultMaps.dataResult(map));
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                // Errors are delivered through success, not result.error, as an error-shaped map
                // carrying the SDK code and message.
                result.success(ResultMaps.errorResult(errorCode, errorMsg));
            }
        });
    }

    /**
     * Joins group target_id. inviter is a JSON string of ids, parsed against a List<Long>
     * TypeToken the same way as member_array in createGroup.
     */
    public final void joinGroup(MethodCall call, MethodChannel.Result result) {
        String inviter = (String) call.argument("inviter");
        long groupId = NumberConverter.toLong(call.argument("target_id"));
        Object extra = call.argument("extra");
        List inviterIds = GsonHelper.getInstance().fromJson3(inviter, new TypeToken<List<Long>>() {
        });

        GroupInviteRequest request = new GroupInviteRequest();
        request.groupId = groupId;
        request.extra = extra;
        request.inviter = inviterIds;

        ImSdk.getInstance().joinGroup(request, JsonElementQueueToken.class, new ItemResultCallback<JsonElementQueueToken>() {
            @Override
            public void onItem(JsonElementQueueToken data) {
                GsonHelper.getInstance().convertToMap(data, new Action1<Map>() {
                    @Override
                    public void call(Map map) {
                        result.success(ResultMaps.dataResult(map));
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                result.success(ResultMaps.errorResult(errorCode, errorMsg));
            }
        });
    }

    /**
     * Leaves group target_id, with optional extra. Success and error replies are handled as in
     * createGroup.
     */
    public final void quitGroup(MethodCall call, MethodChannel.Result result) {
        long groupId = NumberConverter.toLong(call.argument("target_id"));
        Object extra = call.argument("extra");

        GroupIdRequest request = new GroupIdRequest();
        request.groupId = groupId;
        request.extra = extra;

        ImSdk.getInstance().quitGroup(request, JsonElementSetToken.class, new ItemResultCallback<JsonElementSetToken>() {
            @Override
            public void onItem(JsonElementSetToken data) {
                GsonHelper.getInstance().convertToMap(data, new Action1<Map>() {
                    @Override
                    public void call(Map map) {
                        result.success(ResultMaps.dataResult(map));
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                result.success(ResultMaps.errorResult(errorCode, errorMsg));
            }
        });

    }

    /**
     * Removes member_id from group target_id. Unlike the other group calls, it sends no extra.
     */
    public void kickoutGroup(MethodCall call, MethodChannel.Result result) {
        long member_id = NumberConverter.toLong(call.argument("member_id"));
        long group_id = NumberConverter.toLong(call.argument("target_id"));

        GroupMemberRequest request = new GroupMemberRequest();
        request.memberId = member_id;
        request.groupId = group_id;


        ImSdk.getInstance().kickoutGroup(request, JsonElementDequeToken.class, new ItemResultCallback<JsonElementDequeToken>() {
            @Override
            public void onItem(JsonElementDequeToken data) {
                GsonHelper.getInstance().convertToMap(data, new Action1<Map>() {
                    @Override
                    public void call(Map map) {
                        result.success(ResultMaps.dataResult(map));
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                result.success(ResultMaps.errorResult(errorCode, errorMsg));
            }
        });
    }

    /**
     * Dismisses group target_id. The request is created before the arguments are read, which
     * changes nothing because only its fields are set afterwards.
     */
    public void dismissGroup(MethodCall call, MethodChannel.Result result) {
        GroupRequest request = new GroupRequest();
        long group_id = NumberConverter.toLong(call.argument("target_id"));
        request.groupId = group_id;
        Object extra = call.argument("extra");
        request.extra = extra;


        ImSdk.getInstance().dismissGroup(request, JsonElementCollectionToken.class, new ItemResultCallback<JsonElementCollectionToken>() {

            @Override
            public void onItem(JsonElementCollectionToken data) {
                GsonHelper.getInstance().convertToMap(data, new Action1<Map>() {
                    @Override
                    public void call(Map map) {
                        result.success(ResultMaps.dataResult(map));
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                result.success(ResultMaps.errorResult(errorCode, errorMsg));
            }
        });


    }


    /**
     * Argument parsing is delegated to GroupMemberListRequestMapper.parse. The member list comes
     * back as a MapMapToken and is converted to a Map before the reply.
     */
    public final void getGroupMemberList(MethodCall call, MethodChannel.Result result) {

        ImSdk.getInstance().getGroupMemberList(GroupMemberListRequestMapper.parse(call), MapMapToken.class, new ItemResultCallback<MapMapToken>() {
            @Override
            public void onItem(MapMapToken data) {
                GsonHelper.getInstance().convertToMap(data, new Action1<Map>() {
                    @Override
                    public void call(Map map) {
                        result.success(ResultMaps.dataResult(map));
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                result.success(ResultMaps.errorResult(errorCode, errorMsg));
            }
        });
    }


}
