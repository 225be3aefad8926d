/*
 * Receives exceptions that ExceptionHub forwards from the connection pipeline.
 */
package app.connection3;

public interface ExceptionListener {

    void onException(Throwable t);
}
