/*
 * Routes an Observer update to onPush, casting the data to JSONObject; data of any other type
 * throws ClassCastException.
 */
package app.push2;

import java.util.Observable;

import org.json.JSONObject;

public final class PushObserverBridge {
  public static void dispatch(PushObserver observer, Observable observable, Object data) {
    observer.onPush((JSONObject) data);
  }
}
