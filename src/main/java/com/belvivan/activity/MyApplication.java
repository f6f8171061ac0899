package com.belvivan.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import com.belvivan.Util.OneSignalHelper;
import com.belvivan.Util.PreferenceManager;
import com.facebook.drawee.backends.pipeline.Fresco;

import java.util.Locale;

/**
 * The manifest's Application: sets up what the screens expect before any of them starts.
 */
public class MyApplication extends Application {

    private static MyApplication instance;

    public static Context getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // SimpleDraweeView needs Fresco initialised before a layout holding it is inflated.
        Fresco.initialize(this);
        OneSignalHelper.initialize(this);
        // Every screen, as it is created, takes the language chosen in the language dialog
        // (its texts and, for Arabic, right to left).
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                Locale locale = new Locale(PreferenceManager.getLanguage(activity));
                Locale.setDefault(locale);
                Configuration config = new Configuration(activity.getResources().getConfiguration());
                config.setLocale(locale);
                for (Resources res : new Resources[]{activity.getResources(), getResources()}) {
                    res.updateConfiguration(config, res.getDisplayMetrics());
                }
            }

            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
    }
}
