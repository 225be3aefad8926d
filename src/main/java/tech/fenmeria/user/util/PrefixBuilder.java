package tech.fenmeria.user.util;

/**
 * The prefix that goes before a phone number when it is encrypted: its area code and a dash, so
 * that "86" and "13800000000" go out as "86-13800000000".
 */
public class PrefixBuilder {
    public static String build(String areaCode) {
        // A null area code gives just "-".
        return (areaCode == null ? "" : areaCode) + "-";
    }
}
