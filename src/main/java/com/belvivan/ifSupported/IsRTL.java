package com.belvivan.ifSupported;

import android.app.Activity;
import android.view.View;

import com.belvivan.Util.ActivityTransitionHelper;

public class IsRTL {
    /**
     * Lays the window out right to left when the app language (or the configuration) is RTL.
     */
    public static void ifSupported(Activity mContext) {
        // Any failure is only printed, so the caller never receives an exception.
        try {
            if (ActivityTransitionHelper.isRtl(mContext)) {
                mContext.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }
}
