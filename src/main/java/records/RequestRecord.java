/*
 * Mutable holder for one request: its address, URI, elapsed time and reason.
 */
package records;

import app.net.address.HostAddress;

/** 请求记录 */
public class RequestRecord {

    public HostAddress address;
    public String uri;
    public long elapsed;
    public String reason;
}
