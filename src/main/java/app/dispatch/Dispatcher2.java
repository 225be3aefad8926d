/*
 * Contract for routing a connection under a token or by default, plus cancel.
 */
package app.dispatch;

import app.conn.Connection2;

public interface Dispatcher2 {
    void dispatch(Connection2 connection, String token);

    void dispatchDefault(Connection2 connection);

    void cancel();
}
