/*
 * Routes incoming push JSON either to a shown notification or to PassThroughHandler under type 6.
 * A message without a body object is passed through whole. When the app is in the background and
 * body.aps.alert exists, the alert fields are copied into an AppInfo, the channel is checked and a
 * notification is shown. Otherwise the body's payload string is passed through, or the whole JSON
 * when the payload is empty. update forwards Observable notifications to PushObserverBridge
 * together with this observer.
 */
package tech.fenmeria.comm.push.platform.inke;

import android.content.Context;
import android.text.TextUtils;

import app.log.Logger;

import app.passthrough.PassThroughHandler;

import app.push2.PushObserver;

import app.push2.PushObserverBridge;

import app.util3.PushUtils;

import report2.AppInfo;

import java.util.Observable;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * InKe Push Loader
 */

public class InKePushLoader implements PushObserver {

  public final Context appContext;
  /**
   * Source of notification ids: starts at 0 and goes up by one per shown alert, so the first gets
   * 0 and the next 1; getAndIncrement keeps ids distinct across threads.
   */
  public final AtomicInteger messageCounter = new AtomicInteger(0);

  public InKePushLoader(Context context) {
    Logger.log("InKePushLoader", "初始化");
    appContext = context;
  }

  @Override
  public void onPush(JSONObject json) {
    // Null input is dropped without any dispatch.
    if (json == null) {
      return;
    }
    JSONObject body = json.optJSONObject("body");
    if (body == null) {
      PassThroughHandler.onMessage(appContext, 6, json.toString());
      return;
    }
    // Only a backgrounded app shows a notification; in the foreground the message always takes the
    // pass-through path.
    if (PushUtils.isAppInBackground(appContext)) {
      // app is in background, display the notification
      JSONObject aps = body.optJSONObject("aps");
      JSONObject alert = (aps != null) ? aps.optJSONObject("alert") : null; // alert 包体
      String payload = body.optString("payload");// 自定义payload
      // A background message lacking aps or alert falls back to the same payload-or-whole-JSON
      // pass-through as the foreground branch.
      if (alert != null) {
        // 生成消息ID
        int id = messageCounter.getAndIncrement();
        String channelId = json.optString("agg_type");// 聚合类型
        String title = alert.optString("title");
        String content = alert.optString("body");
        String activity = alert.optString("image");
        String targetPkg = alert.optString("small_image_url");
        String kind = body.optString("channel_id");
        // AppInfo fields hold other data under their names: title in appId, body in sdkVersion,
        // image in region, channel_id in deviceId, small_image_url in appName, payload in userId
        // and agg_type in channel; TextNotificationFactory reads them back through the same
        // getters.
        AppInfo appInfo = new AppInfo(id);
        appInfo.setChannel(channelId);
        appInfo.setAppId(title);
        appInfo.setSdkVersion(content);
        appInfo.setRegion(activity);
        appInfo.setDeviceId(kind);
        appInfo.setAppName(targetPkg);
        appInfo.setUserId(payload);
        // check channel id
        PushUtils.checkChannelId(appContext, appInfo.getDeviceId(), json.toString());
        // display the notification
        PushUtils.showNotification(appContext, appInfo);
      } else {
        // optString returns an empty string for a missing key, so a missing payload also sends
        // json.toString() instead of an empty message.
        if (TextUtils.isEmpty(payload)) {
          PassThroughHandler.onMessage(appContext, 6, json.toString());
        } else {
          PassThroughHandler.onMessage(appContext, 6, payload);
        }
      }
    } else {
      String payload = body.optString("payload");// 自定义payload
      if (TextUtils.isEmpty(payload)) {
        PassThroughHandler.onMessage(appContext, 6, json.toString());
      } else {
        PassThroughHandler.onMessage(appContext, 6, payload);
      }
    }
  }

  @Override
  public void update(Observable observable, Object o) {
    PushObserverBridge.dispatch(this, observable, o);
  }
}
