/*
 * Shows a full-screen dialog for picking one of three player types, stored through JSHelper as 0,
 * 1 or 2. The constructor does all the work. It reads the stored value, highlights the matching
 * option, wires the click listeners and shows the dialog at once. Clicks only change the pending
 * selectedPlayer and the highlight. Submit writes the pending value and Cancel writes back the
 * value read at open, and both then call onSubmit and dismiss. The close icon dismisses without
 * writing anything or notifying the listener.
 */
package com.belvivan.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.belvivan.R;
import com.belvivan.Util.helper.JSHelper;

import java.util.Objects;

public class PLayerDialog {

    private final JSHelper jsHelper;
    private final Dialog dialog;
    private final TypeDialogListener listener;
    /**
     * selectedPlayer holds the pending choice. previousPlayer holds the value stored when the
     * dialog opened, so Cancel can write it back.
     */
    private int selectedPlayer = 0, previousPlayer = 0;

    public PLayerDialog(Context context, TypeDialogListener typeDialogListener) {
        listener = typeDialogListener;

        jsHelper = new JSHelper(context);
        dialog = new Dialog(context);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Android requires requestWindowFeature before setContentView, so these two calls must
        // keep this order.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_player_type);




        // Closing here skips both setTypePlayer and listener.onSubmit, so nothing is stored or
        // reported.
        dialog.findViewById(R.id.iv_close_btn).setOnClickListener(v -> dismissDialog());

        LinearLayout oldest = dialog.findViewById(R.id.tv_oldest_to_first_in);
        LinearLayout newest = dialog.findViewById(R.id.tv_newest_to_first_in);
        LinearLayout carasel =dialog.findViewById(R.id.carasel1_lin);
        // One Drawable instance serves as the highlight, and it sits on only one option at a time
        // because every branch and handler below clears the other two backgrounds.
        Drawable bgSelection = ContextCompat.getDrawable(context, R.drawable.bg_btn_selected);

        // Each option has an outer layout that shows the highlight and an inner one that takes
        // focus. Both get identical click handlers, so a click on either selects the option.
        LinearLayout oldest1 = dialog.findViewById(R.id.tv_oldest_to_first);

        LinearLayout newest1 = dialog.findViewById(R.id.tv_newest_to_first);

        LinearLayout carasel1 =dialog.findViewById(R.id.carasel1);

        selectedPlayer = jsHelper.getPlayer();
        previousPlayer = jsHelper.getPlayer();

        // Any stored value other than 0 or 1 falls into the carousel branch. For example, a stored
        // 5 highlights the carousel, but selectedPlayer stays 5 until a click, so Submit without a
        // click writes 5 back.
        if (selectedPlayer == 0) {
            oldest.setBackground(bgSelection);
            oldest1.requestFocus();
            newest.setBackground(null);
            carasel.setBackground(null);
        } else if(selectedPlayer == 1) {
            oldest.setBackground(null);
            newest.setBackground(bgSelection);
            newest1.requestFocus();
            carasel.setBackground(null);
        }else {
            oldest.setBackground(null);
            newest.setBackground(null);
            carasel.setBackground(bgSelection);
            carasel1.requestFocus();
        }

        carasel1.setOnClickListener(view -> {
            selectedPlayer = 2;
            oldest.setBackground(null);
            newest.setBackground(null);
            carasel.setBackground(bgSelection);
        });

        carasel.setOnClickListener(v -> {
            selectedPlayer = 2;
            oldest.setBackground(null);
            newest.setBackground(null);
            carasel.setBackground(bgSelection);
        });


        oldest.setOnClickListener(v -> {
            selectedPlayer = 0;
            oldest.setBackground(bgSelection);
            newest.setBackground(null);
            carasel.setBackground(null);
        });

        oldest1.setOnClickListener(v -> {
            selectedPlayer = 0;
            oldest.setBackground(bgSelection);
            newest.setBackground(null);
            carasel.setBackground(null);
        });

        newest.setOnClickListener(v -> {
            selectedPlayer = 1;
            oldest.setBackground(null);
            newest.setBackground(bgSelection);
            carasel.setBackground(null);
        });
        newest1.setOnClickListener(v -> {
            selectedPlayer = 1;
            oldest.setBackground(null);
            newest.setBackground(bgSelection);
            carasel.setBackground(null);
        });

        // Cancel stores previousPlayer, the value read when the dialog opened, and still calls
        // onSubmit, so the listener runs after both buttons.
        dialog.findViewById(R.id.btn_cancel_filter).setOnClickListener(v -> {
            jsHelper.setTypePlayer(previousPlayer);
            listener.onSubmit();
            dismissDialog();
        });

        dialog.findViewById(R.id.btn_submit_filter).setOnClickListener(v -> {
            jsHelper.setTypePlayer(selectedPlayer);
            listener.onSubmit();
            dismissDialog();
        });

        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawableResource(R.color.bg_color_transparent);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();
        // Stretches the already shown window to fill the whole screen.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    /**
     * The isShowing check makes a second dismiss on a closed dialog do nothing.
     */
    private void dismissDialog() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
    }

    public interface TypeDialogListener {
        void onSubmit();
    }
}
