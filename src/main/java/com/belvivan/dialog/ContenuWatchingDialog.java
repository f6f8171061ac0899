package com.belvivan.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.Window;

import com.belvivan.R;

/**
 * Asks whether to resume a video at its saved position or start it again; shown as soon as it is
 * constructed. Resume answers true; restart, back and a tap outside answer false.
 */
public class ContenuWatchingDialog {

    public interface ContenuWatchingListener {
        void onSubmit(boolean resume);
    }

    private boolean answered = false;

    public ContenuWatchingDialog(Activity activity, ContenuWatchingListener listener) {
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_contenu_watching);
        // Every way out answers once, so the caller always gets to load the video.
        dialog.findViewById(R.id.btn_dialog_submit).setOnClickListener(v -> answer(dialog, listener, true));
        dialog.findViewById(R.id.btn_dialog_cancel).setOnClickListener(v -> answer(dialog, listener, false));
        dialog.setOnCancelListener(d -> answer(dialog, listener, false));
        dialog.show();
        dialog.findViewById(R.id.btn_dialog_submit).requestFocus();
    }

    private void answer(Dialog dialog, ContenuWatchingListener listener, boolean resume) {
        if (answered) return;
        answered = true;
        if (dialog.isShowing()) dialog.dismiss();
        listener.onSubmit(resume);
    }
}
