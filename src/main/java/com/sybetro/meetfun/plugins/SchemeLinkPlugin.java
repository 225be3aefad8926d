/*
 * Forwards deep links and push payloads from intents to Flutter. After an engine attaches, it
 * waits briefly and then examines the hosting activity's launch intent; later intents arrive
 * through onNewIntent. A data URI takes precedence over the "EXTRA_PUSH" extra and goes out as
 * openSchemePage, while a push extra goes out as openPushPage. Nothing is sent while
 * engineAttached is false.
 */
package com.sybetro.meetfun.plugins;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import androidx.annotation.NonNull;

import com.quavatro.cyvozo.base.utils.text.StringUtils;

public class SchemeLinkPlugin extends MethodChannelPlugin {
    /**
     * The no-argument Handler binds to the Looper of the thread that creates the plugin.
     */
    public Handler handler = new Handler();

    public SchemeLinkPlugin(@NonNull String channelName) {
        super(channelName);
    }

    private void handleLaunchIntent() {
        // engineAttached is checked again when the delayed task runs, so a detach within the delay
        // skips the launch intent.
        if (engineAttached && getActivity() != null && getActivity().getIntent() != null) {
            Intent intent = getActivity().getIntent();
            handleIntent(intent);
        }
    }

    @Override
    public void onEngineAttached() {
        super.onEngineAttached();
        // Waits 1000 ms after attach before reading the launch intent.
        handler.postDelayed(this::handleLaunchIntent, 1000);
    }

    public final boolean handleIntent(Intent intent) {
        // Returns true only when something was sent. An intent with both a URI and a push extra
        // sends only the scheme.
        if (intent != null && engineAttached) {
            Uri uri = intent.getData();
            if (uri != null) {
                openSchemePage(uri.toString());
                return true;
            }

            String push = intent.getStringExtra("EXTRA_PUSH");
            if (!StringUtils.isEmpty(push)) {
                openPushPage(push);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The return value tells the caller whether this plugin consumed the intent.
        return handleIntent(intent);
    }

    public final void openPushPage(String push) {
        channel.invokeMethod("openPushPage", push);
    }

    public final void openSchemePage(String scheme) {
        channel.invokeMethod("openSchemePage", scheme);
    }
}
