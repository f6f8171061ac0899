package com.belvivan.ifSupported;

import android.app.Activity;

public class IsStatusBar {
    public static void ifSupported(Activity mContext) {
        // Any failure is only printed, so the caller never receives an exception.
        try {
            // 4 = SYSTEM_UI_FLAG_FULLSCREEN, hides the status bar
            mContext.getWindow().getDecorView().setSystemUiVisibility(4);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

}
