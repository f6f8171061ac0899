/*
 * Shows a dialog offering five screen choices and reports the pick to its listener as a number
 * from 1 to 5. Each showDialog call builds a new Dialog. Picking a choice calls onSubmit without
 * closing the dialog, so the caller closes it through dismissDialog. Cancelling the dialog calls
 * onCancel instead.
 */
package com.belvivan.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Window;
import android.view.WindowManager;

import com.belvivan.R;

import java.util.Objects;

public class ScreenDialog {

    private final ScreenDialogListener listener;
    private final Activity activity;
    /**
     * Null until the first showDialog call, and replaced on every later call.
     */
    private Dialog dialog;

    public ScreenDialog(Activity activity, ScreenDialogListener screenDialogListener) {
        listener = screenDialogListener;
        this.activity = activity;
    }

    public void showDialog() {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_screen);
        // A cancel, such as the back key, reaches listener.onCancel. A call to dismissDialog is a
        // dismiss, not a cancel, so it does not trigger onCancel.
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onCancel();
            }
        });

        dialog.findViewById(R.id.iv_screen_one).setOnClickListener(v -> listener.onSubmit(1));
        dialog.findViewById(R.id.iv_screen_two).setOnClickListener(v -> listener.onSubmit(2));
        dialog.findViewById(R.id.iv_screen_three).setOnClickListener(v -> listener.onSubmit(3));
        dialog.findViewById(R.id.iv_screen_four).setOnClickListener(v -> listener.onSubmit(4));
        dialog.findViewById(R.id.iv_screen_five).setOnClickListener(v -> listener.onSubmit(5));

        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawableResource(R.color.bg_color_transparent);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();

        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);


    }

    /**
     * Acts only on the dialog from the latest showDialog call. It does nothing before the first
     * call or once that dialog is closed.
     */
    public void dismissDialog() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    public interface ScreenDialogListener {
        void onCancel();

        void onSubmit(int screen);
    }
}
