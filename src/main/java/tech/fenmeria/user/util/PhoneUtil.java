package tech.fenmeria.user.util;

/**
 * Phone number helpers.
 */
public class PhoneUtil {
    /**
     * The area code as the servers take it: digits only, e.g. "+86 " gives "86".
     */
    public static String normalizeAreaCode(String areaCode) {
        // null stays null; text with no digits becomes an empty string.
        return areaCode == null ? null : areaCode.replaceAll("[^0-9]", "");
    }
}
