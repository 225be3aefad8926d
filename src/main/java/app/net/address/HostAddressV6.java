/*
 * IPv6 variant of HostAddress that equals only other HostAddressV6 instances with the same ip and
 * port.
 */
package app.net.address;

import java.util.Objects;

public class HostAddressV6 extends HostAddress {


    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        HostAddress hostAddress = (HostAddressV6) obj;
        return port == hostAddress.port &&
                Objects.equals(ip, hostAddress.ip);
    }

    public HostAddressV6(String ip, int port, long createTime) {
        super(ip, port, createTime);
    }

    @Override
    public String toString() {
        // The brackets keep the colons of an IPv6 ip apart from the port, as in
        // [2001:db8::1]:443:0. IpManager stores V6 entries as JSON, not as this text.
        return "[" + ip + "]:" + port + ":" + createTime;
    }
}
