package com.belvivan.dialog;

import android.app.Activity;
import android.app.Dialog;

import com.belvivan.R;

/**
 * Asks whether to leave the app; shown as soon as it is constructed. Exit closes every screen of
 * the task, cancel only closes the dialog.
 */
public class ExitDialog {

    public ExitDialog(Activity activity) {
        Dialog dialog = new Dialog(activity, R.style.ThemeDialog);
        dialog.setContentView(R.layout.dialog_app_exit);
        dialog.findViewById(R.id.tv_do_exit).setOnClickListener(v -> {
            dialog.dismiss();
            activity.finishAffinity();
        });
        dialog.findViewById(R.id.tv_cancel).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
        dialog.findViewById(R.id.tv_cancel).requestFocus();
    }
}
