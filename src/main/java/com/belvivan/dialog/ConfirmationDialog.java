package com.belvivan.dialog;

import android.app.Activity;
import android.app.Dialog;

import com.belvivan.R;

/**
 * Asks to confirm a delete; shown as soon as it is constructed. Only the confirm button calls
 * the listener, with the position it was given.
 */
public class ConfirmationDialog {

    public interface DeleteListener {
        void onDelete(int position);
    }

    public ConfirmationDialog(Activity activity, int position, DeleteListener listener) {
        Dialog dialog = new Dialog(activity, R.style.ThemeDialog);
        dialog.setContentView(R.layout.dialog_app_confirmation);
        dialog.findViewById(R.id.tv_do).setOnClickListener(v -> {
            dialog.dismiss();
            listener.onDelete(position);
        });
        dialog.findViewById(R.id.tv_cancel).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
        dialog.findViewById(R.id.tv_cancel).requestFocus();
    }
}
