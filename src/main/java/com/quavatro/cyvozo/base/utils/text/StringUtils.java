package com.quavatro.cyvozo.base.utils.text;

/** Null-safe checks on text. */
public final class StringUtils {
    private StringUtils() {
    }

    /** True for null or "". */
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /** True for null, "" or only whitespace. */
    public static boolean isBlank(CharSequence text) {
        if (text == null) {
            return true;
        }
        for (int i = 0; i < text.length(); i++) {
            // Uses Character.isWhitespace, so e.g. " \t\n" is blank but a non-breaking space
            // counts as text.
            if (!Character.isWhitespace(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }
}
