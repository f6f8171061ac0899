/*
 * Hides the status bar by setting the fullscreen system UI flag on the activity's decor view.
 */
package com.belvivan.ifSupported;

import android.app.Activity;
import android.view.View;

public class IsStatusBar {
    public static void ifSupported(Activity mContext) {
        try {
            // Hides the status bar
            mContext.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        } catch (final Exception e) {
            // Exceptions are printed and swallowed, so the caller continues either way.
            e.printStackTrace();
        }
    }

}
