package app.im.sdk;

import app.im.callback.DoneCallback;
import app.im.callback.ConversationListCallback;
import app.im.callback.UserListCallback;
import app.im.callback.ProbeListCallback;
import app.im.model.UserInfo;
import app.quavoro.ImApi;

/**
 * 应用层的 IM 扩展接口
 */
public interface UnreadListener extends ImApi {
    /**
     * 注册真实消息类型
     */
    void registerRealDataType(int msgType);

    /**
     * 清除所有会话的未读数
     */
    @Override
    void clearConversationAllUnread(DoneCallback callback);

    /**
     * 注册消息的本地状态的监听器
     */
    @Override
    void registerMsgStatusListener(ProbeListCallback probe);

    /**
     * 反注册
     */
    @Override
    void unRegisterNewConversationListener(ConversationListCallback<?> listener);

    /**
     * 反注册
     */
    @Override
    <T extends UserInfo> void unRegisterUserUpdateListener(UserListCallback<T> listener);

}
