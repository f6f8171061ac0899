/*
 * Shows a full-screen dialog asking whether to switch player and reports the answer to the
 * listener. The close and cancel controls report false and the exit control reports true, and each
 * one dismisses the dialog before the listener is called.
 */
package com.belvivan.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;
import android.view.WindowManager;

import com.belvivan.R;

import java.util.Objects;

public class SwitchPlayer {
    private final SwitchPlayerListener listener;

    public SwitchPlayer(Activity activity, SwitchPlayerListener switchPlayerListener) {
        this.listener = switchPlayerListener;

        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_app_switch);

        dialog.findViewById(R.id.iv_close).setOnClickListener(view -> {
            dialog.dismiss();
            listener.onSwitch(false);
        });
        dialog.findViewById(R.id.tv_cancel).setOnClickListener(view -> {
            dialog.dismiss();
            listener.onSwitch(false);
        });
        dialog.findViewById(R.id.tv_do_exit).setOnClickListener(view -> {
            dialog.dismiss();
            listener.onSwitch(true);
        });

        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawableResource(R.color.bg_color_transparent);
        // The DialogAnimation style supplies the window's enter and exit transitions.
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

        dialog.show();
        // After show(), the window is sized to fill the screen over the transparent background set
        // above.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    public interface SwitchPlayerListener {
        void onSwitch(Boolean isSwitch);
    }
}
