/*
 * Shows the row menu as a focusable PopupWindow half the anchor's width. Each item dismisses the
 * window and then reports 0 or 1, and focus starts on the favourite item.
 */
package com.belvivan.Util;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import com.belvivan.R;

/** The long-press menu of a channel row: 0 toggles the favourite, 1 opens the EPG. */
public class PopupUtil {

    public interface PopupListener {
        void onSelect(int which);
    }

    public static void showPopupAtButtonLocation(Context context, View anchor, PopupListener listener) {
        View layout = LayoutInflater.from(context).inflate(R.layout.popup_layout, null);
        // Passing true makes the window focusable, so D-pad keys reach its items.
        PopupWindow popup = new PopupWindow(layout, anchor.getWidth() / 2, android.view.ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // The background is a transparent ColorDrawable.
        popup.setBackgroundDrawable(new ColorDrawable());
        popup.setAnimationStyle(R.style.popup_window_animation);
        layout.findViewById(R.id.select_fav).setOnClickListener(v -> {
            popup.dismiss();
            listener.onSelect(0);
        });
        layout.findViewById(R.id.select_epg).setOnClickListener(v -> {
            popup.dismiss();
            listener.onSelect(1);
        });
        // Opens over the right half of the row.
        popup.showAsDropDown(anchor, anchor.getWidth() / 2, -anchor.getHeight());
        // Focus is requested after showAsDropDown, once the layout is attached to the shown
        // window.
        layout.findViewById(R.id.select_fav).requestFocus();
    }
}
