/*
 * Shows a full-screen, transparent dialog whose side sheet lists subtitle track groups. The sheet
 * slides in from the right edge, or from the left when the stored language is "ar", while a
 * backdrop fades in. A backdrop tap, the close, cancel and exit controls, and the Back key all run
 * the same animated dismissal. Picking a row runs that dismissal and then hands the chosen group
 * to the listener.
 */
package com.belvivan.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import androidx.media3.common.Tracks;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvivan.R;
import com.belvivan.Util.PreferenceManager;
import com.belvivan.Util.helper.JSHelper;
import com.belvivan.adapter.player.AdapterSubTitlePlayer;

import java.util.ArrayList;
import java.util.Objects;

public class SubtitileDialog {

    private final SubtitleDialogListener listener;
    private final JSHelper jsHelper;
    /**
     * Set on the first dismissal and never cleared, so later taps, Back presses or selections
     * during or after the exit animation are ignored.
     */
    private boolean isDismissing = false;

    public SubtitileDialog(
            Activity activity, ArrayList<Tracks.Group> trackGroups, SubtitleDialogListener subtitleDialogListener) {

        this.listener = subtitleDialogListener;
        jsHelper = JSHelper.getInstance(activity);

        Dialog dialog = new Dialog(activity, R.style.TransparentDialog);
        Objects.requireNonNull(dialog.getWindow())
                .setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_player_subtitle);

        // Arabic is treated as right-to-left, which flips the side the sheet enters from and
        // leaves to.
        boolean isRtl = "ar".equals(PreferenceManager.getLanguage(activity));
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;

        View vOutside = dialog.findViewById(R.id.v_outside_dismiss);
        View llSheet = dialog.findViewById(R.id.ll_side_sheet_panel);

        if (llSheet != null) {
            // Parks the sheet a full screen width off-screen before showing; with a width of 1080
            // it sits at 1080, or at -1080 in RTL, and is animated back to 0 below.
            llSheet.setTranslationX(isRtl ? -screenWidth : screenWidth);
        }
        if (vOutside != null) {
            vOutside.setAlpha(0f);
        }

        Runnable dismissAction = () -> dismissWithAnimation(dialog, llSheet, vOutside, isRtl, screenWidth, null);

        if (vOutside != null) {
            vOutside.setOnClickListener(v -> dismissAction.run());
        }

        View ivClose = dialog.findViewById(R.id.iv_close);
        if (ivClose != null) ivClose.setOnClickListener(v -> dismissAction.run());

        View tvCancel = dialog.findViewById(R.id.tv_cancel);
        if (tvCancel != null) tvCancel.setOnClickListener(v -> dismissAction.run());

        View tvDoExit = dialog.findViewById(R.id.tv_do_exit);
        if (tvDoExit != null) tvDoExit.setOnClickListener(v -> dismissAction.run());

        dialog.setOnKeyListener((dialogInterface, keyCode, event) -> {
            // Acting on release and returning true consumes the Back press, so the dialog closes
            // through the animation.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                dismissAction.run();
                return true;
            }
            return false;
        });

        RecyclerView recyclerView = dialog.findViewById(R.id.recycler_v);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);

        AdapterSubTitlePlayer adapterSubTitlePlayer = new AdapterSubTitlePlayer(
                activity, trackGroups, (trackGroup, index) -> dismissWithAnimation(dialog, llSheet, vOutside, isRtl, screenWidth, () -> {
                    if (listener != null) {
                        listener.onSubmit(trackGroup);
                    }
                }));

        recyclerView.setAdapter(adapterSubTitlePlayer);

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Zero turns off the window's own enter and exit animation, so only the sheet slide and
        // backdrop fade are seen.
        dialog.getWindow().getAttributes().windowAnimations = 0;
        
        dialog.show();
        
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }

        if (llSheet != null) {
            // Slide-in and fade both last 260 ms, and the decelerating curve eases the sheet into
            // place.
            llSheet.animate().translationX(0f).setDuration(260).setInterpolator(new DecelerateInterpolator(1.8f)).start();
        }
        if (vOutside != null) {
            vOutside.animate().alpha(1f).setDuration(260).start();
        }
    }

    private void dismissWithAnimation(Dialog dialog, View llSheet, View vOutside, boolean isRtl, int screenWidth, Runnable onComplete) {
        if (isDismissing) return;
        isDismissing = true;

        // Prefers the sheet's measured width, so it leaves by exactly its own width; a 400 px
        // sheet ends at 400 or -400, while an unmeasured one falls back to the screen width.
        float targetX = isRtl ? -screenWidth : screenWidth;
        if (llSheet != null && llSheet.getWidth() > 0) {
            targetX = isRtl ? -llSheet.getWidth() : llSheet.getWidth();
        }

        if (llSheet != null) {
            llSheet.animate().translationX(targetX).setDuration(200).setInterpolator(new AccelerateInterpolator(1.8f)).start();
        }
        if (vOutside != null) {
            // The dismissal and the completion callback wait for the backdrop's 200 ms fade, which
            // matches the sheet's slide-out.
            vOutside.animate().alpha(0f).setDuration(200).withEndAction(() -> {
                try {
                    dialog.dismiss();
                } catch (Exception ignored) {
                }
                if (onComplete != null) onComplete.run();
            }).start();
        } else {
            try {
                dialog.dismiss();
            } catch (Exception ignored) {
            }
            if (onComplete != null) onComplete.run();
        }
    }

    public interface SubtitleDialogListener {
        void onSubmit(Tracks.Group subTitleGroup);
    }
}
