package com.belvivan.view;

import android.app.Activity;

import com.belvivan.Util.ActivityTransitionHelper;

public class LayoutDirectionChecker {
    /**
     * Same rule IsRTL uses to flip the window: an RTL configuration or an RTL app language.
     */
    public static boolean isRTL(Activity activity) {
        return ActivityTransitionHelper.isRtl(activity);
    }
}
