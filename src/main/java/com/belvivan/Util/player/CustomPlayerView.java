/*
 * Extends media3's PlayerView so that vertical swipes step the screen brightness or the volume
 * through a BrightnessVolumeControl, and reuses the player's error-message TextView as a level
 * readout with a leading icon. Touches reach the GestureDetector only after a control has been
 * set. onScroll adds up vertical travel and fires one step per STEP_PX pixels: brightness when the
 * swipe starts in the left half, volume in the right. When a gesture that fired a step ends, a
 * delayed runnable clears the message, and clearing the message also clears its icon.
 */
package com.belvivan.Util.player;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.SubtitleView;

import com.belvivan.R;
import com.belvivan.Util.helper.JSHelper;

/**
 * The app's player view: media3's PlayerView plus the saved playback settings and vertical swipes
 * for brightness (left half) and volume (right half). The swipe level is shown in the view's
 * message line, with an icon, and cleared a moment after the finger lifts.
 */
public class CustomPlayerView extends PlayerView {

    /** Finger travel, in pixels, for one brightness or volume step. */
    private static final float STEP_PX = 40f;

    private final GestureDetector gestureDetector;
    private final AudioManager audioManager;
    private BrightnessVolumeControl brightnessControl;
    /**
     * Vertical travel not yet turned into a step; it is reset on each down and keeps the remainder
     * from one scroll event to the next.
     */
    private float pendingScroll;
    /**
     * True once a step has fired in the current gesture, so only real swipes schedule the message
     * clear.
     */
    private boolean swiped;
    /**
     * Passing null goes through the override below, which also removes the icon.
     */
    private final Runnable clearMessage = () -> setCustomErrorMessage(null);

    public CustomPlayerView(Context context) {
        this(context, null);
    }

    public CustomPlayerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomPlayerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Each touch starts counting from zero, so leftover travel from the last swipe
                // does not add to this one. Returning true makes the view claim the gesture, so it
                // receives the move events that produce scrolls.
                pendingScroll = 0;
                return true;
            }

            @Override
            public boolean onScroll(@Nullable MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // Scrolls that are more horizontal than vertical, and scrolls without a start
                // event, are not handled here.
                if (brightnessControl == null || e1 == null || Math.abs(dy) < Math.abs(dx)) return false;
                pendingScroll += dy; // dy > 0 when the finger moves up
                // With STEP_PX at 40, an upward travel that adds up to 95 fires two up steps and
                // keeps 15; a total of -95 fires two down steps and keeps -15.
                while (Math.abs(pendingScroll) >= STEP_PX) {
                    boolean up = pendingScroll > 0;
                    pendingScroll -= up ? STEP_PX : -STEP_PX;
                    swiped = true;
                    // The side comes from where the gesture began (e1), so the control does not
                    // switch if the finger crosses the middle mid-swipe.
                    if (e1.getX() < getWidth() / 2f) {
                        brightnessControl.changeBrightness(CustomPlayerView.this, up, isAutoBrightness());
                    } else {
                        brightnessControl.adjustVolume(audioManager, CustomPlayerView.this, up);
                    }
                }
                return true;
            }
        });
    }

    /** Applies the speed, subtitle visibility and subtitle size saved by SettingDialog. */
    public void applySavedPlaybackSettings(JSHelper jsHelper) {
        Player player = getPlayer();
        // Speed is set only if a player is already attached, so this has an effect only after
        // setPlayer.
        if (player != null) player.setPlaybackSpeed(jsHelper.getSpeed());
        SubtitleView subtitleView = getSubtitleView();
        if (subtitleView != null) {
            subtitleView.setVisibility(jsHelper.getSubtitleOn() ? VISIBLE : GONE);
            // The subtitle size is in sp, so it scales with the system font setting.
            subtitleView.setFixedTextSize(TypedValue.COMPLEX_UNIT_SP, jsHelper.getSubtitleSize(22));
        }
    }

    /** Turns on the swipe gestures, which step the given control. */
    public void setBrightnessControl(BrightnessVolumeControl control) {
        // Passing null turns the gestures off again, because onTouchEvent and onScroll both check
        // for a control.
        brightnessControl = control;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a control the detector is not fed at all, and the view touches behave as in
        // PlayerView.
        boolean handled = brightnessControl != null && gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if (swiped && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
            swiped = false;
            // Any pending clear is removed before a new one is posted, so the message stays for
            // one second after the last swipe ends.
            removeCallbacks(clearMessage);
            postDelayed(clearMessage, 1000);
        }
        // super runs first, so PlayerView's own touch handling still happens; the event counts as
        // consumed if either side used it.
        return super.onTouchEvent(event) || handled;
    }

    @Override
    public void setCustomErrorMessage(@Nullable CharSequence message) {
        // Clearing the icon together with the text keeps a stale icon from showing next to a later
        // message.
        if (message == null) setIcon(0);
        super.setCustomErrorMessage(message);
    }

    /** Highlighted messages use the accent colour, plain ones white. */
    public void setHighlight(boolean highlight) {
        TextView view = messageView();
        if (view != null) view.setTextColor(highlight ? ContextCompat.getColor(getContext(), R.color.focus_border) : Color.WHITE);
    }

    public void setIconBrightness() {
        setIcon(R.drawable.ic_brightness_medium);
    }

    public void setIconBrightnessAuto() {
        setIcon(R.drawable.ic_brightness_auto);
    }

    public void setIconVolumeDown() {
        setIcon(R.drawable.ic_volume_down);
    }

    public void setIconVolumeUp() {
        setIcon(R.drawable.ic_volume_up);
    }

    public void setIconVolumeError() {
        setIcon(R.drawable.ic_volume_off);
    }

    private void setIcon(int drawable) {
        TextView view = messageView();
        if (view != null) view.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, 0, 0, 0);
    }

    private TextView messageView() {
        // The message line is media3's exo_error_message TextView. This returns null if the layout
        // has no such view, and both callers check for that.
        return findViewById(androidx.media3.ui.R.id.exo_error_message);
    }

    private boolean isAutoBrightness() {
        // A missing setting is read as manual mode.
        return Settings.System.getInt(getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
    }
}
