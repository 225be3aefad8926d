/*
 * Starts auto-tracking by building an AppInfo whose biz field is the app name from the
 * ChannelProvider singleton, then passing it with the context to AutoTracker.
 */
package app.bootstrap;

import android.content.Context;

import app.autotrack.AppInfo;
import app.autotrack.AutoTracker;
import app.meta.ChannelProvider;

public class AppBootstrap {

    public static void start(Context context) {
        AppInfo appInfo = new AppInfo();
        appInfo.biz = ChannelProvider.getInstance(context).appName;

        AutoTracker.getInstance().initWithConfig(context, appInfo);
    }
}
