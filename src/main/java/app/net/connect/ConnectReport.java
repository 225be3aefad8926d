/*
 * Plain holder grouping a label with one success and a failure list.
 */
package app.net.connect;

import java.util.List;

/**
 * 连接报告
 */
public class ConnectReport {

    public String label;
    public ConnectSuccess success;
    public List<ConnectFail> failures;
}
