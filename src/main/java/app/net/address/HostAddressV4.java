/*
 * IPv4 variant of HostAddress whose equality needs the exact HostAddressV4 class. Its
 * ip:port:createTime text is the entry format that IpManager writes and then splits on ':'.
 */
package app.net.address;

import java.util.Objects;

public class HostAddressV4 extends HostAddress {
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        HostAddress hostAddress = (HostAddressV4) obj;
        return port == hostAddress.port &&
                Objects.equals(ip, hostAddress.ip);
    }

    public HostAddressV4(String ip, int port, long createTime) {
        super(ip, port, createTime);
    }

    @Override
    public String toString() {
        // Each saved V4 entry is this string plus ';'. An ip containing ':' would split into the
        // wrong fields when read back.
        return ip + ":" + port + ":" + createTime;
    }
}
