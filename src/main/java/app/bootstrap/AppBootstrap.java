package app.bootstrap;

import android.content.Context;

import app.autotrack.AppInfo;
import app.autotrack.AutoTracker;
import app.channel.ChannelProvider;

public class AppBootstrap {

    /**
     * Reads biz from the channel provider before init, so the tracker gets it in its first
     * configuration.
     */
    public static void start(Context context) {
        AppInfo appInfo = new AppInfo();
        appInfo.biz = ChannelProvider.getInstance(context).biz;

        AutoTracker.getInstance().initWithConfig(context, appInfo);
    }
}
