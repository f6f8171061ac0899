package com.belvivan.Util;

import android.os.Bundle;

/**
 * Base of the app's screens: applies the ThemeEngine theme chosen by setAppCompat() and inflates
 * setLayoutResourceId(), so subclasses can call findViewById right after super.onCreate().
 */
public abstract class AppCompatActivity extends androidx.appcompat.app.AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate() creates the window decor.
        setTheme(new ThemeEngine(this).applicationThemes(setAppCompat()));
        super.onCreate(savedInstanceState);
        setContentView(setLayoutResourceId());
    }

    public abstract int setLayoutResourceId();

    /**
     * The theme family for ThemeEngine.applicationThemes: AppCompat.COMPAT() or COMPAT_N().
     */
    public abstract int setAppCompat();
}
