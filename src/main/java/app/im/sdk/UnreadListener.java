package app.im.sdk;

import app.im.callback.DoneCallbackB;
import app.im.callback.ListOnlyCallbackB;
import app.im.callback.ListOnlyCallbackC;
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
    void clearConversationAllUnread(DoneCallbackB callback);

    /**
     * 注册消息的本地状态的监听器
     */
    @Override
    void registerMsgStatusListener(ProbeListCallback probe);

    /**
     * 反注册
     */
    @Override
    void unRegisterNewConversationListener(ListOnlyCallbackB<?> listener);

    /**
     * 反注册
     */
    @Override
    <T extends UserInfo> void unRegisterUserUpdateListener(ListOnlyCallbackC<T> listener);

}
