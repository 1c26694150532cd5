package com.eldatec.libs.core;

import java.util.Locale;

public final class Localization {
    /**
     * The device language as a code, e.g. "en".
     */
    public static String getLocaleLanguage() {
        return Locale.getDefault().getLanguage();
    }

    private Localization() {
    }
}
