package com.belvivan.Util;

import android.content.Context;

import java.util.Locale;

/**
 * The app language chosen in the language dialog, kept in its own preferences file. Until one is
 * chosen the device language is used.
 */
public class PreferenceManager {
    private static final String PREFS_NAME = "language";
    private static final String KEY_LANGUAGE = "language_code";

    public static String getLanguage(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_LANGUAGE, Locale.getDefault().getLanguage());
    }
}
