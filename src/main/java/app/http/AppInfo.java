/*
 * Supplies the package name, captured once from the Context at construction, and an access key and
 * secret that are read again from the AtomManager singleton's device info on every call.
 */
package app.http;

import android.content.Context;

import app.atom.AtomManager;

public class AppInfo {
    public final String packageName;

    public AppInfo(Context context) {
        packageName = context.getPackageName();
    }

    public String getAccessKey() {
        AtomManager manager = AtomManager.getInstance();
        return manager.getDeviceInfo().getIkAppId();
    }

    public String getAccessSecret() {
        AtomManager manager = AtomManager.getInstance();
        return manager.getDeviceInfo().getClientKey();
    }

    public String getPackageName() {
        return packageName;
    }
}
