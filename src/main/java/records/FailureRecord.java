/*
 * Mutable holder for one failed attempt: its address, description, elapsed time and error.
 */
package records;

import app.net.address.HostAddress;

/** 失败记录 */
public class FailureRecord {

    public HostAddress address;
    public String description;
    public long elapsed;
    public Throwable error;
}
