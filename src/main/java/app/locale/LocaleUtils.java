/*
 * Wraps AtomManager setup and pushes the device locale's country and language into its config.
 * init runs initWithoutSzlm and then applies the locale, while release calls initSmidAndOaid.
 */
package app.locale;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import app.atom.AtomManager;

import java.util.Locale;

public class LocaleUtils {

    public static void init(Context context) {
        AtomManager.getInstance().initWithoutSzlm(context);
        applyLocale(context);
    }

    public static void release() {
        AtomManager.getInstance().initSmidAndOaid();
    }

    public static void applyLocale(Context context) {
        Locale locale = getLocale(context);
        // getLocale returns null when resources or configuration are missing; in that case the
        // config is left unchanged.
        if (locale != null) {
            String country = locale.getCountry();
            String language = locale.getLanguage();
            AtomManager.getInstance()
                .newConfig()
                .setLocaleCountry(country)
                .setLocaleLanguage(language)
                .apply();
        }
    }

    public static Locale getLocale(Context context) {
        Resources resources = context.getResources();
        if (resources != null) {
            Configuration configuration = resources.getConfiguration();
            if (configuration != null) {
                return configuration.locale;
            }
        }
        return null;
    }
}
