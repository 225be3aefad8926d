/*
 * Observable that makes setChanged public so that PushConnection can mark changes.
 */
package app.push2;

import java.util.Observable;

public class PushObservable extends Observable {
  @Override
  public synchronized void setChanged() {
    super.setChanged();
  }
}
