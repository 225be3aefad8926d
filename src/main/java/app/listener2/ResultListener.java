/*
 * Callback contract that receives status codes, latency values, failures and a completion signal.
 */
package app.listener2;

public interface ResultListener {

    void onStatus(int n);

    void onLatency(double n);

    void onFailure(Throwable n);

    void onComplete();
}
