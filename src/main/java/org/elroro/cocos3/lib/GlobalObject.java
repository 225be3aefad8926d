/*
 * Static store for the current Activity, which CocosView.onCreate sets, and for a string key that
 * reads as empty until it is set.
 */
package org.elroro.cocos3.lib;

import android.app.Activity;

public class GlobalObject {

    private static String tsStr;

    private static Activity sActivity;

    public static Activity getActivity() {
        return sActivity;
    }

    public static void setActivity(Activity sActivity) {
        GlobalObject.sActivity = sActivity;
    }

    public static String getTsKey(){
        return tsStr == null ? "" : tsStr;
    }

    public static void setTsKey(String pStr){
        tsStr = pStr;
    }
}
