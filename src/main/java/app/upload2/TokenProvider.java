/*
 * Returns the app id from AtomManager's device info, whichever ConfigProvider is passed.
 */
package app.upload2;

import app.atom.AtomManager;

public final class TokenProvider {
    public static String fetchToken(ConfigProvider configProvider) {
        return AtomManager.getInstance().getDeviceInfo().getIkAppId();
    }
}
