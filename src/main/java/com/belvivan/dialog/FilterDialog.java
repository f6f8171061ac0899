package com.belvivan.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.belvivan.R;
import com.belvivan.Util.helper.JSHelper;

import java.util.Objects;

/**
 * Sort order of a list: newest or oldest first. Type 1 is live TV, type 2 movies. The choice is
 * saved by the apply button, which then calls the listener; cancel closes without saving.
 */
public class FilterDialog {

    public FilterDialog(Activity activity, int type, FilterDialogListener listener) {
        JSHelper jsHelper = JSHelper.getInstance(activity);
        Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_filter);

        View newest = dialog.findViewById(R.id.tv_newest_to_first);
        View oldest = dialog.findViewById(R.id.tv_oldest_to_first);
        // Live lists keep the server's order unless reversed; movies arrive newest first.
        boolean newestFirst = type == 1 ? jsHelper.getIsLiveOrder() : !jsHelper.getIsMovieOrder();
        newest.setSelected(newestFirst);
        oldest.setSelected(!newestFirst);
        newest.setOnClickListener(v -> { newest.setSelected(true); oldest.setSelected(false); });
        oldest.setOnClickListener(v -> { newest.setSelected(false); oldest.setSelected(true); });

        dialog.findViewById(R.id.btn_cancel_filter).setOnClickListener(v -> dialog.dismiss());
        dialog.findViewById(R.id.btn_submit_filter).setOnClickListener(v -> {
            if (type == 1) jsHelper.setIsLiveOrder(newest.isSelected());
            else jsHelper.setIsMovieOrder(!newest.isSelected());
            dialog.dismiss();
            if (listener != null) listener.onSubmit();
        });

        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawableResource(R.color.bg_color_transparent);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    public interface FilterDialogListener {
        void onSubmit();
    }
}
