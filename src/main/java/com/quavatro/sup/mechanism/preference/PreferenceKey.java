/*
 * Holds preference key names as string constants.
 */
package com.quavatro.sup.mechanism.preference;

public class PreferenceKey {
    /**
     * PREF KEY
     */
    public static final String PHONE_SMID = "PHONE_SMID";
}
