/*
 * Process-wide singleton facade that, once initialized, hands custom message types carrying real
 * content to its local manager for registration.
 */
package app.im.sdk;

import im.core.ImSdkFacade;
import app.util7.Assertions;

public final class ImSdk extends ImSdkFacade {
    public static final ImSdk INSTANCE = new ImSdk();

    /**
     * 将有实际内容的自定义消息类型注册给layer
     * @param msgType 消息类型
     */
    public void notifyUnread(int msgType) {
        // localManager must implement UnreadListener, or the cast below throws.
        Assertions.check(initialized, "请初始化ImSdk");
        ((UnreadListener) localManager).registerRealDataType(msgType);
    }

    public static ImSdk getInstance() {
        return INSTANCE;
    }
}
