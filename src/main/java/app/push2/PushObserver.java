/*
 * Observer that also receives pushes as JSONObject through onPush.
 */
package app.push2;

import java.util.Observer;

import org.json.JSONObject;

public interface PushObserver extends Observer {
  void onPush(JSONObject data);
}
