/*
 * Registers each given message type number in the shared TypeRegistry so that it is decoded as a
 * RealDataMessage.
 */
package app.im.sdk;

import app.chat.TypeRegistry;
import imsdk.impl.ImSdkImpl;

public class ImUnreadBridge extends ImSdkImpl implements UnreadListener {
    @Override
    public void registerRealDataType(int msgType) {
        TypeRegistry.getInstance().register(msgType, RealDataMessage.class);
    }
}
