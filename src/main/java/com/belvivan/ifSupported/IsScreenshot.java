/*
 * Screenshot hook that takes an activity and deliberately leaves it unchanged.
 */
package com.belvivan.ifSupported;

import android.app.Activity;

public class IsScreenshot {
    public static void ifSupported(Activity mContext) {
        // Intentionally does nothing
    }
}
