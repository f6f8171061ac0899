package com.belvivan.activity;

import android.app.Application;
import android.content.Context;

import com.belvivan.Util.OneSignalHelper;
import com.facebook.drawee.backends.pipeline.Fresco;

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
    }
}
