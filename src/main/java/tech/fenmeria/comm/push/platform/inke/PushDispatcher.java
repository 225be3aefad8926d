/*
 * Short-lived activity that hands the intent's data extra to NotificationHandler under type 6 and
 * then finishes; with no data it finishes at once.
 */
package tech.fenmeria.comm.push.platform.inke;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Window;

import app.push.notify.NotificationHandler;

/**
 * The activity as a dispatcher
 */

public class PushDispatcher extends Activity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // 设置无标题
    getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    final String data = getIntent().getStringExtra("data");
    if (TextUtils.isEmpty(data)) {
      finish();
    } else {
      // The dispatch is posted to the current looper, so it runs after onCreate returns, and
      // finish is called only once dispatch has returned.
      new Handler().post(new Runnable() {
        @Override
        public void run() {
          NotificationHandler.dispatch(PushDispatcher.this, 6, data);
          finish();
        }
      });
    }
  }
}
