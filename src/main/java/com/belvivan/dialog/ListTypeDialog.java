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
 * Picker for how the live, movie and series lists are shown, shown as soon as it is constructed:
 * 0 carousel, 1 grid, 2 wheel (0 and 2 open the carousel screens). Apply stores the choice with
 * JSHelper.setTypeList and calls the listener; close and cancel keep the stored value.
 */
public class ListTypeDialog {

    private final Dialog dialog;
    private int selectedType;

    public ListTypeDialog(Activity activity, TypeDialogListener listener) {
        JSHelper jsHelper = new JSHelper(activity);
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_list_type);

        View[] options = {dialog.findViewById(R.id.tv_oldest_to_first),
                dialog.findViewById(R.id.tv_newest_to_first), dialog.findViewById(R.id.carasel1)};
        selectedType = Math.max(0, Math.min(2, jsHelper.getTypeList()));
        for (int i = 0; i < options.length; i++) {
            final int type = i;
            options[i].setSelected(i == selectedType);
            options[i].setOnClickListener(v -> {
                selectedType = type;
                for (View option : options) option.setSelected(option == v);
            });
        }
        options[selectedType].requestFocus();

        dialog.findViewById(R.id.iv_close_btn).setOnClickListener(v -> dialog.dismiss());
        dialog.findViewById(R.id.btn_cancel_filter).setOnClickListener(v -> dialog.dismiss());
        dialog.findViewById(R.id.btn_submit_filter).setOnClickListener(v -> {
            jsHelper.setTypeList(selectedType);
            listener.onSubmit();
            dialog.dismiss();
        });

        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawableResource(R.color.bg_color_transparent);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    public interface TypeDialogListener {
        void onSubmit();
    }
}
