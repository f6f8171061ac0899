/*
 * Reports whether the device is currently in television UI mode by asking the system
 * UiModeManager.
 */
package com.belvivan.Util;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

import com.belvivan.activity.MyApplication;

public class UiMode {

    private Context context;

    public UiMode() {
        // Takes the application instance, so callers need not pass a Context.
        this.context = MyApplication.getInstance();
    }

    public boolean isTelevision() {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }
}
