package proxycheck;

import java.nio.charset.StandardCharsets;

import digest.HexDigest;

/**
 * The id of one HTTP request in the quality records: the MD5 (hex) of its path, the user, the
 * request's xid and the time it was sent, so that the same request always gives the same id.
 */
public class ExidBuilder {

    public static String build(String path, String uid, String xid, String sentAtMillis) {
        // A null xid counts as empty, so null and "" give the same id; any other null part becomes
        // the text "null".
        String key = path + "|" + uid + "|" + (xid == null ? "" : xid) + "|" + sentAtMillis;
        return HexDigest.md5Hex(key.getBytes(StandardCharsets.UTF_8));
    }
}
