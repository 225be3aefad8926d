/*
 * Mutable holder for one response: its address, elapsed time and payload text.
 */
package records;

import app.net.address.HostAddress;

/** 响应记录 */
public class ResponseRecord {

    public HostAddress address;
    public long elapsed;
    public String payload;
}
