/*
 * Shows a full-screen side sheet for playback speed, subtitles on or off, and subtitle size, and
 * saves the choices through JSHelper when the user applies them. The panel slides in from the
 * right, or from the left when the stored language is "ar", while a backdrop view fades in. Clicks
 * only change pending state: the speed and size live in fields, and the subtitle choice lives in
 * the views' selected flags. The outside tap, close, cancel, back key and apply paths all end in
 * dismissWithAnimation, and the isDismissing guard lets only one dismissal start.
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
import android.widget.TextView;

import com.belvivan.R;
import com.belvivan.Util.PreferenceManager;
import com.belvivan.Util.helper.JSHelper;

import java.util.Objects;

public class SettingDialog {

    private final SettingDialogListener listener;

    /**
     * Set once a slide-out starts and never reset. It blocks repeated dismissals and any apply
     * that comes after one.
     */
    private boolean isDismissing = false;
    private float selectedSpeed;
    private int selectedSubtitleSize;

    public SettingDialog(Activity activity, boolean isSubTitleOn, SettingDialogListener settingDialogListener) {
        listener = settingDialogListener;
        JSHelper jsHelper = JSHelper.getInstance(activity);

        // Initialize Dialog
        final Dialog dialog = new Dialog(activity, R.style.TransparentDialog);
        dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_player_setting);

        // Detect RTL (Arabic)
        String currentLang = PreferenceManager.getLanguage(activity);
        // Only the exact code "ar" counts as RTL. Calling equals on the literal means a null
        // language gives false.
        boolean isRtl = "ar".equals(currentLang);

        // Get Screen Width
        final int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;

        // Initialize Animation Views
        final View vOutside = dialog.findViewById(R.id.v_outside_dismiss);
        final View panel = dialog.findViewById(R.id.ll_side_sheet_panel);

        // Set Initial Positions
        if (panel != null) {
            // LTR: Move Right (+Width) | RTL: Move Left (-Width)
            float startOffset = isRtl ? -screenWidth : screenWidth;
            // The panel starts one screen width off-screen. For example, on a 1080 px wide screen
            // it starts at +1080 in LTR and -1080 in RTL, then animates to 0.
            panel.setTranslationX(startOffset);
        }
        if (vOutside != null) {
            vOutside.setAlpha(0f);
        }

        // Define Dismiss Logic
        final Runnable dismissDialog = () -> dismissWithAnimation(dialog, panel, vOutside, isRtl, screenWidth);

        // Hook up Dismiss Buttons
        if (vOutside != null) vOutside.setOnClickListener(v -> dismissDialog.run());

        View btnClose = dialog.findViewById(R.id.iv_close);
        if (btnClose != null) btnClose.setOnClickListener(v -> dismissDialog.run());

        View btnCancel = dialog.findViewById(R.id.tv_cancel);
        if (btnCancel != null) btnCancel.setOnClickListener(v -> dismissDialog.run());

        // Handle Physical Back Button
        dialog.setOnKeyListener((dialogInterface, keyCode, event) -> {
            // Consuming the back key's UP event stops the dialog's default back handling from
            // closing it without the animation.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                dismissDialog.run();
                return true;
            }
            return false;
        });

        // Speed Options
        TextView spd_0_5 = dialog.findViewById(R.id.speed1);
        TextView spd_1 = dialog.findViewById(R.id.speed2);
        TextView spd_1_5 = dialog.findViewById(R.id.speed3);
        TextView spd_2 = dialog.findViewById(R.id.speed4);

        // A stored speed that matches none of the four options leaves all four unselected. For
        // example, 1.25 stays in selectedSpeed and is saved unchanged if no speed is clicked.
        selectedSpeed = jsHelper.getSpeed();
        updateSpeedSelection(selectedSpeed, spd_0_5, spd_1, spd_1_5, spd_2);

        if (spd_0_5 != null) spd_0_5.setOnClickListener(v -> {
            selectedSpeed = 0.5f;
            updateSpeedSelection(0.5f, spd_0_5, spd_1, spd_1_5, spd_2);
        });
        if (spd_1 != null) spd_1.setOnClickListener(v -> {
            selectedSpeed = 1.0f;
            updateSpeedSelection(1.0f, spd_0_5, spd_1, spd_1_5, spd_2);
        });
        if (spd_1_5 != null) spd_1_5.setOnClickListener(v -> {
            selectedSpeed = 1.5f;
            updateSpeedSelection(1.5f, spd_0_5, spd_1, spd_1_5, spd_2);
        });
        if (spd_2 != null) spd_2.setOnClickListener(v -> {
            selectedSpeed = 2.0f;
            updateSpeedSelection(2.0f, spd_0_5, spd_1, spd_1_5, spd_2);
        });

        // Subtitle Toggle
        TextView subOn = dialog.findViewById(R.id.sub1);
        TextView subOff = dialog.findViewById(R.id.sub2);

        // Unlike the speed and size views, these two are used without a null check, so the layout
        // must contain both. Apply reads the subtitle choice from subOn.isSelected().
        subOn.setSelected(isSubTitleOn);
        subOff.setSelected(!isSubTitleOn);

        subOn.setOnClickListener(v -> {
            subOn.setSelected(true);
            subOff.setSelected(false);
        });
        subOff.setOnClickListener(v -> {
            subOn.setSelected(false);
            subOff.setSelected(true);
        });

        // Text Size Options
        TextView textSize1 = dialog.findViewById(R.id.size1);
        TextView textSize2 = dialog.findViewById(R.id.size2);
        TextView textSize3 = dialog.findViewById(R.id.size3);

        // Only 18, 22 or 26 highlight a button. Any other value leaves all three unselected but is
        // still saved by Apply if no size is clicked.
        selectedSubtitleSize = jsHelper.getSubtitleSize(22);

        // Size listeners are attached only when all three views exist. Otherwise the stored size
        // passes through to Apply untouched.
        if (textSize1 != null && textSize2 != null && textSize3 != null) {
            textSize1.setSelected(selectedSubtitleSize == 18);
            textSize2.setSelected(selectedSubtitleSize == 22);
            textSize3.setSelected(selectedSubtitleSize == 26);

            textSize1.setOnClickListener(v -> {
                selectedSubtitleSize = 18;
                textSize1.setSelected(true);
                textSize2.setSelected(false);
                textSize3.setSelected(false);
            });

            textSize2.setOnClickListener(v -> {
                selectedSubtitleSize = 22;
                textSize1.setSelected(false);
                textSize2.setSelected(true);
                textSize3.setSelected(false);
            });

            textSize3.setOnClickListener(v -> {
                selectedSubtitleSize = 26;
                textSize1.setSelected(false);
                textSize2.setSelected(false);
                textSize3.setSelected(true);
            });
        }

        // Apply Settings
        dialog.findViewById(R.id.tv_do_exit).setOnClickListener(v -> {
            // Once a dismissal has started, this ignores further taps, so a double tap saves and
            // notifies only once.
            if (isDismissing) return;

            jsHelper.savePlaybackSettings(selectedSpeed, subOn.isSelected(), selectedSubtitleSize);

            // The listener is notified right after the slide-out starts, while the dialog is still
            // showing, since dismiss runs at the end of the fade.
            dismissDialog.run();

            if (listener != null) listener.onSubmit();
        });

        // Window Configuration
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
        // Turning off the system window animation leaves only the manual slide and fade below.
        dialog.getWindow().getAttributes().windowAnimations = 0; // Disable system animations

        dialog.show();

        // Stretch the window over the whole screen
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT
            );
        }

        // Play Slide-In Animation
        if (panel != null) {
            // Slides the panel to its resting position over 260 ms while it slows down, as the
            // backdrop fades in over the same time.
            panel.animate()
                    .translationX(0)
                    .setDuration(260)
                    .setInterpolator(new DecelerateInterpolator(1.8f))
                    .start();
        }
        if (vOutside != null) {
            vOutside.animate().alpha(1f).setDuration(260).start();
        }
    }

    /**
     * Handles the slide-out animation and dismissal.
     */
    private void dismissWithAnimation(Dialog dialog, View panel, View vOutside, boolean isRtl, int screenWidth) {
        // Returns early if a slide-out is already running, so each call after the first does
        // nothing.
        if (isDismissing) return;
        isDismissing = true;

        // Calculate where the panel should slide to
        // If RTL: Go Left (-Width). If LTR: Go Right (+Width)
        float endPos = isRtl ? -screenWidth : screenWidth;

        // Refine the exact width of the panel to be safe
        if (panel != null && panel.getWidth() > 0) {
            // getWidth() is 0 before layout, so the screen width serves as the fallback. For
            // example, a measured 600 px panel moves to +600 in LTR and -600 in RTL.
            endPos = isRtl ? -panel.getWidth() : panel.getWidth();
        }

        if (panel != null) {
            panel.animate()
                    .translationX(endPos)
                    .setDuration(200)
                    .setInterpolator(new AccelerateInterpolator(1.8f))
                    .start();
        }

        if (vOutside != null) {
            // Both animations last 200 ms, and the dialog is dismissed when the fade ends. Without
            // a backdrop view, it is dismissed at once and the panel's slide is cut short.
            vOutside.animate()
                    .alpha(0f)
                    .setDuration(200)
                    .withEndAction(dialog::dismiss)
                    .start();
        } else {
            dialog.dismiss();
        }
    }

    private void updateSpeedSelection(float selected, TextView s1, TextView s2, TextView s3, TextView s4) {
        // The 0.01 tolerance avoids exact float equality. Each view is selected only when the
        // value is within 0.01 of its speed, so at most one of the four is selected.
        if (s1 != null) s1.setSelected(Math.abs(selected - 0.5f) < 0.01f);
        if (s2 != null) s2.setSelected(Math.abs(selected - 1.0f) < 0.01f);
        if (s3 != null) s3.setSelected(Math.abs(selected - 1.5f) < 0.01f);
        if (s4 != null) s4.setSelected(Math.abs(selected - 2.0f) < 0.01f);
    }

    public interface SettingDialogListener {
        void onSubmit();
    }
}
