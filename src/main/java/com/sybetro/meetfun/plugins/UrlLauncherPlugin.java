package com.sybetro.meetfun.plugins;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.sybetro.meetfun.web.SupH5Activity;
import com.sybetro.meetfun.web.model.SupH5ActivityParams;

import de.greenrobot.event.EventBus;

import events.CloseWebViewEvent;
import events.InvokeJsEvent;

import java.util.Map;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * The url_launcher calls of the Dart package on this channel: {@code canLaunch{url}},
 * {@code launch{url, headers, useWebView}} (the URL in the app that handles it, with its headers, or
 * with useWebView in the app's web page, SupH5Activity) and {@code closeWebView} (closes that page);
 * the answers are booleans, as the package expects. The page's script messages (InvokeJsEvent) come
 * to Dart on this channel as calls named by their message, with their data.
 */
public class UrlLauncherPlugin extends MethodChannelPlugin {
    public UrlLauncherPlugin(@NonNull String channelName) {
        super(channelName);
        // The names must match the method names the Dart url_launcher package calls.
        registerMethod("canLaunch", this::canLaunch);
        registerMethod("launch", this::launch);
        registerMethod("closeWebView", this::closeWebView);
    }

    public final void canLaunch(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        Activity activity = getActivity();
        String url = call.argument("url");
        // Without an activity or a url, the answer is false rather than an error.
        if (activity == null || url == null) {
            result.success(false);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // True only when some installed app would take this VIEW intent.
        result.success(intent.resolveActivity(activity.getPackageManager()) != null);
    }

    public final void launch(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        Activity activity = getActivity();
        String url = call.argument("url");
        if (activity == null) {
            result.error("NO_ACTIVITY", "Launching a URL requires a foreground activity.", null);
            return;
        }
        // Only a Boolean true opens the app's web page. Absent or false opens the URL through the
        // system.
        if (Boolean.TRUE.equals(call.argument("useWebView"))) {
            SupH5ActivityParams params = new SupH5ActivityParams();
            params.url = url;
            SupH5Activity.start(activity, params);
            // Registered only once a web page was opened, so script messages reach Dart only after
            // that. The check matters because EventBus throws on a second registration.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
            // The answer comes as soon as the page starts, not when it loads or closes.
            result.success(true);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        Map<String, String> headers = call.argument("headers");
        // Headers go to the receiving app in Browser.EXTRA_HEADERS. Apps that do not read that
        // extra ignore them.
        if (headers != null && !headers.isEmpty()) {
            Bundle bundle = new Bundle();
            for (Map.Entry<String, String> header : headers.entrySet()) {
                bundle.putString(header.getKey(), header.getValue());
            }
            intent.putExtra(Browser.EXTRA_HEADERS, bundle);
        }
        try {
            activity.startActivity(intent);
            result.success(true);
        } catch (ActivityNotFoundException e) {
            result.success(false);
        }
    }

    public final void closeWebView(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        EventBus.getDefault().post(new CloseWebViewEvent());
        // Answers null at once, whether or not a page was open.
        result.success(null);
    }

    @Keep
    public void onEventMainThread(InvokeJsEvent event) {
        channel.invokeMethod(event.message, event.data);
    }

    @Override
    public void onEngineDetached() {
        EventBus.getDefault().unregister(this);
    }
}
