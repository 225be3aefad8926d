/*
 * Keeps the SDK's user info in step with Dart. updateUserInfo parses a DefaultUserInfo from the
 * call and hands it to the SDK. One listener, replaced on each registration, turns SDK user-list
 * updates into onUserInfoUpdate events. release reuses the unregister method with null arguments.
 */
package app.imchat;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import rx.functions.Action1;
import app.flutter.UserModelParser;
import app.flutter.bridge.ImMethodRouter;
import app.im.callback.UserListCallback;
import app.im.model.DefaultUserInfo;
import app.im.sdk.ImSdk;
import app.imchat.result.ResultMaps;
import app.util2.GsonHelper;
import app.util2.UserModelConverter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserInfoChannelHandler implements ChannelHandler {
    public ImMethodRouter channel;    // 消息通信通道
    /**
     * Null while unregistered; a non-null value is unregistered before it is replaced.
     */
    public UserListCallback<DefaultUserInfo> userInfoListener;   // 用户信息更新监听

    public UserInfoChannelHandler(ImMethodRouter channel) {
        this.channel = channel;
    }

    public void setup() {
        channel.register("updateUserInfo", this::updateUserInfo);
        channel.register("registerUserInfoUpdatedListener", this::registerUserInfoUpdatedListener);
        channel.register("unRegisterUserInfoUpdatedListener", this::unRegisterUserInfoUpdatedListener);
    }

    public final void registerUserInfoUpdatedListener(MethodCall methodCall, MethodChannel.Result result) {
        // 已经注册过，取消上一次的监听
        if (userInfoListener != null) {
            ImSdk.getInstance().unRegisterUserUpdateListener(userInfoListener);
        }

        userInfoListener = new UserListCallback<DefaultUserInfo>() {
            @Override
            public void onList(List<DefaultUserInfo> userList) {
                Map<String, Object> result = new HashMap<>();
                // Users are converted with UserModelConverter before GsonHelper, giving the data
                // result of {user_list: [...]}. The local map shadows the method's result
                // parameter.
                result.put("user_list", UserModelConverter.convertUserModels(userList));

                GsonHelper.getInstance().convertToMap(result, new Action1<Map>() {
                    @Override
                    public void call(Map map) {
                        if (channel != null) {
                            channel.invokeEvent("onUserInfoUpdate",
                                    ResultMaps.dataResult(map));
                        }
                    }
                });
            }
        };
        // DefaultUserInfo.class matches the listener's type argument.
        ImSdk.getInstance().registerUserUpdateListener(DefaultUserInfo.class, userInfoListener);

        result.success(ResultMaps.successResult());
    }

    /**
     * The field is cleared even when nothing was registered. The null check on result is what lets
     * release call this without a channel reply.
     */
    public final void unRegisterUserInfoUpdatedListener(MethodCall methodCall, MethodChannel.Result result) {
        if (userInfoListener != null) {
            ImSdk.getInstance().unRegisterUserUpdateListener(userInfoListener);
        }
        userInfoListener = null;
        if (result != null) {
            result.success(ResultMaps.successResult());
        }
    }

    public final void updateUserInfo(MethodCall methodCall, MethodChannel.Result result) {
        DefaultUserInfo userInfo = UserModelParser.parseUserModel(methodCall);

        // Success is returned without waiting for the SDK to confirm the update.
        ImSdk.getInstance().updateUserInfo(userInfo);
        result.success(ResultMaps.successResult());
    }

    @Override
    public void release() {
        // Passing null for both arguments works because the unregister method never touches
        // methodCall and skips a null result.
        unRegisterUserInfoUpdatedListener(null, null);
    }
}
