/*
 * Plain holder pairing a label with a list of connection failures.
 */
package app.net.connect;

import java.util.List;

public class ConnectFailureBatch {

    public String label;
    public List<ConnectFail> failures;
}
