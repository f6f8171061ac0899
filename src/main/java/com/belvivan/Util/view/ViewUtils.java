package com.belvivan.Util.view;

import android.widget.ImageView;

public class ViewUtils {

    /** An unavailable control is dimmed and can be neither focused nor clicked. */
    public static void setControlAvailable(ImageView view, boolean available) {
        if (view == null) return;
        view.setEnabled(available);
        view.setFocusable(available);
        view.setClickable(available);
        view.setAlpha(available ? 1f : 0.4f);
    }
}
