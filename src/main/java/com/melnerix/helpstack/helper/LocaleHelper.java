/*
 * Points the app's resources at a language code, either a given one or the JVM's current default
 * language. The code is applied only when at least one installed Locale reports that language;
 * otherwise the context comes back unchanged. On API 17 and later the caller must use the returned
 * context, because only that new context carries the locale; on older versions the shared
 * Resources are changed in place and the same context is returned.
 */
package com.melnerix.helpstack.helper;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import java.util.Locale;

/**
 * This class provides methods to change the current active locale.
 */
public class LocaleHelper {

    /**
     * Re-applies whatever language Locale.getDefault() currently holds, which setLanguage itself
     * may have set on an earlier call.
     */
    public static Context setLocale(Context context) {
        return setLanguage(context, getLanguage(context));
    }

    /**
     * Returns default system language
     */
    private static String getLanguage(Context context) {
        return Locale.getDefault().getLanguage();
    }

    public static Context setLanguage(Context context, String language) {
        return updateResources(context, language);
    }

    private static Context updateResources(Context context, String language) {
        Locale locale = new Locale(language);
        Locale[] avLocales = Locale.getAvailableLocales();
        boolean languageAvailable = false;
        // The loop does not break on a match, so it always scans every available locale.
        for (Locale avLocale : avLocales) {
            if (avLocale.getLanguage().equals(language)) {
                languageAvailable = true;
            }
        }
        if (languageAvailable == false) {
            Log.v(LocaleHelper.class.getSimpleName(),
                    String.format("Trying to set an inexistent locale: %s", language)
            );
            return context;
        }
        // The JVM-wide default locale is changed too, so later setLocale calls reuse this
        // language.
        Locale.setDefault(locale);
        Configuration configuration;
        Resources resources = context.getResources();
        // Works on a copy so the configuration owned by the current Resources is not altered on
        // the API 17+ path.
        configuration = new Configuration(resources.getConfiguration());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLocale(locale);
            // The original context keeps its old locale; only this new context reflects the
            // change.
            context = context.createConfigurationContext(configuration);
        } else {
            configuration.locale = locale;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }

        return context;
    }
}
