package app.util2;

import android.annotation.SuppressLint;
import android.content.Context;

/**
 * Holds one process-wide Context; whoever calls setContext chooses which Context stays referenced.
 */
public class AppContextHolder {
    @SuppressLint("StaticFieldLeak")
    public static volatile Context context;

    public static void setContext(Context context) {
        AppContextHolder.context = context;
    }

}
