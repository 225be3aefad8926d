/*
 * Converts textual IP addresses to raw bytes. parseIpv6 is the main entry point: it accepts "::"
 * compression and a zone suffix after '%', and hands an embedded dotted tail to parseIpv4. It then
 * collapses an IPv4-mapped result to 4 bytes through extractMappedIpv4. isValidIp accepts exactly
 * the strings that parseIpv6 accepts.
 */
package app.net2;

public class IpAddressUtils {

    /**
     * 约束：IPV4-Mapped仅仅可以表示IPV4
     *
     * @param ip ipv6
     * @return ipv4 | null
     */
    public static byte[] extractMappedIpv4(byte[] ip) {
        if (isIpv4Mapped(ip)) {
            byte[] newIp = new byte[4];
            System.arraycopy(ip, 12, newIp, 0, 4);
            return newIp;
        }
        return null;
    }

    /**
     * @param ip ipv6
     * @return true: ipv4 mapped to ipv6; false: not
     */
    public static boolean isIpv4Mapped(byte[] ip) {
        // Shorter arrays are never mapped. For longer arrays only the first 12 bytes are checked.
        if (ip.length < 16) {
            return false;
        }
        // Ten zero bytes followed by two 0xff bytes form the standard IPv4-mapped prefix.
        return ip[0] == 0 && ip[1] == 0 && ip[2] == 0 && ip[3] == 0 && ip[4] == 0 && ip[5] == 0 && ip[6] == 0 &&
                ip[7] == 0 && ip[8] == 0 && ip[9] == 0 && ip[10] == ((byte) 0xff) && ip[11] == ((byte) 0xff);
    }


    /**
     * @param ip ipv4 address like "192.168.1.1"
     * @return 4 bytes of the ip address
     */
    public static byte[] parseIpv4(String ip) {
        long val;
        int digit, i, dotCount;
        byte[] dst = new byte[4];
        char[] srcb = ip.toCharArray();
        char c;
        val = 0;
        dotCount = 0;
        int n = srcb.length;
        if (n == 0 || n > 15)
            return null;
        boolean newOct = true;

        for (i = 0; i < n; i++) {
            c = srcb[i];
            if (c == '.') {
                // Rejects an empty part, such as a leading dot or "1..2", an octet above 255, and
                // a fourth dot.
                if (newOct || val < 0 || val > 255 || dotCount == 3) {
                    return null;
                }
                dst[dotCount++] = (byte) (val & 0xFF);
                val = 0;
                newOct = true;
            } else {
                // Character.digit also accepts non-ASCII Unicode decimal digits.
                digit = Character.digit(c, 10);
                if (digit < 0) {
                    return null;
                }
                newOct = false;
                val = val * 10 + digit;
            }
        }
        // The last part must fit the bytes left: below 256 after three dots, below 2^32 with no
        // dot. A trailing dot fails because newOct is still true.
        if (newOct || val < 0 || val >= (1L) << (4 - dotCount) * 8) {
            return null;
        }

        // Write the appropriate part of val into the dst array.
        //
        // If no dot seen, just write out 4 bytes of val.  If n dots
        // seen for n in [1,3], write the remaining 4-n bytes.
        switch (dotCount) {
            // The cases fall through, so the last part fills every remaining byte. For example,
            // "10.1" gives dotCount 1 and val 1, so dst becomes {10,0,0,1}.
            case 0:
                dst[0] = (byte) (val >> 24 & 0xff);

            case 1:
                dst[1] = (byte) (val >> 16 & 0xff);

            case 2:
                dst[2] = (byte) (val >> 8 & 0xff);


            case 3:
                dst[3] = (byte) (val >> 0 & 0xff);
        }
        return dst;
    }


    /**
     * 解析可读的IPv6地址为byte形式
     *
     * @param s 可读字符串，例如：fe80::1%lo0
     * @return 16字节的byte数组，IPv4映射地址返回4字节，非法地址返回null
     */
    public static byte[] parseIpv6(String s) {
        // Inputs shorter than 2 characters are rejected; this also guarantees that chars[1] exists
        // for the leading-colon check.
        if (s.length() < 2) {
            // most basic validation
            return null;
        }
        char tmp;
        char[] chars = s.toCharArray();
        byte[] dst = new byte[16];
        // "::" 在dst中对应的位置
        int colonp = -1;

        int pos = 0;
        int n = chars.length;
        //(zone id) local scope
        int zoneStartPos = s.indexOf("%");
        // A '%' as the last character is rejected. Otherwise parsing stops at the first '%' and
        // the zone text is ignored.
        if (zoneStartPos == n - 1) {
            // error string
            return null;
        }
        if (zoneStartPos != -1) {
            n = zoneStartPos;
        }

        // current at memory location idx(0)
        int current = 0;
        // A leading colon is only allowed as the start of "::".
        if (chars[pos] == ':') {
            if (chars[++pos] != ':') {
                return null;
            }
        }
        // 当前分段在字符串中的起始位置
        int tokenStart = pos;
        int tmpValue = 0;
        boolean saw_xdigit = false;
        while (pos < n) {
            tmp = chars[pos++];
            int xdigit = Character.digit(tmp, 16);
            if (xdigit != -1) {
                tmpValue <<= 4;
                tmpValue |= xdigit;
                // A group whose value exceeds 0xffff cannot fit in its two bytes.
                if (tmpValue > 0xffff) {
                    return null;
                }
                saw_xdigit = true;
                continue;
            }
            if (tmp == ':') {
                // A colon with no digits before it marks "::". colonp records the byte offset
                // where the zeros go, and a second "::" is rejected.
                if (!saw_xdigit) {
                    if (colonp != -1) {
                        return null;
                    }
                    tokenStart = pos;
                    colonp = current;
                    continue;
                }
                // A single trailing colon after a group is rejected.
                if (pos == n) {
                    return null;
                }
                if (current + 2 > 16)
                    return null;
                dst[current++] = (byte) ((tmpValue >> 8) & 0xff);
                dst[current++] = (byte) (tmpValue & 0xff);
                tokenStart = pos;
                saw_xdigit = false;
                tmpValue = 0;
                continue;
            }
            // A dot means that the text from tokenStart up to the zone is a dotted IPv4 tail. It
            // is written as 4 bytes and ends the loop.
            if (tmp == '.') {
                if ((current + 4) <= 16) {
                    String ia4 = s.substring(tokenStart, n);
                    // check ia4 is an IPv4 address in dotted quad notation.
                    int byteCounter = 0;
                    int tmpPos = 0;
                    int posAt;
                    while ((posAt = ia4.indexOf('.', tmpPos)) != -1) {
                        byteCounter++;
                        tmpPos = posAt+1;
                    }
                    // Exactly three dots are required here, even though parseIpv4 alone would also
                    // accept shorter forms.
                    if (byteCounter != 3) {
                        return null;
                    }

                    byte[] v4addr = parseIpv4(ia4);
                    if (v4addr == null) return null;
                    for (int i = 0; i < INADDRSZ; ) {
                        dst[current++] = v4addr[i++];

                    }
                    saw_xdigit = false;
                    break;
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }

        if (saw_xdigit) {
            if (current + 2 > 16) {
                return null;
            }
            dst[current++] = (byte) ((tmpValue >> 8) & 0xff);
            dst[current++] = (byte) (tmpValue & 0xff);
        }
        if (colonp != -1) {
            // n1 is the number of bytes written after "::". They are moved to the end and zeros
            // are left between. For "fe80::1", colonp is 2 and current is 4, so bytes 2 and 3 move
            // to 14 and 15.
            int n1 = current - colonp;

            // A "::" is rejected when the groups around it already fill all 16 bytes.
            if (current == 16) {
                return null;
            }
            // 将 "::" 之后的字节移到末尾，中间补0
            for (int i = 1; i <= n1; i++) {
                dst[16 - i] = dst[colonp + n1 - i];
                dst[colonp + n1 - i] = 0;
            }
            current = 16;
        }
        if (current != 16) {
            return null;
        }

        byte[] ia4 = extractMappedIpv4(dst);
        if (ia4 != null) {
            return ia4;
        }
        return dst;
    }

    private static final int INADDRSZ = 4;

    /**
     * A null argument throws a NullPointerException at s.length() in parseIpv6.
     */
    public static boolean isValidIp(String ipAddr) {
        return parseIpv6(ipAddr) != null;
    }
}
