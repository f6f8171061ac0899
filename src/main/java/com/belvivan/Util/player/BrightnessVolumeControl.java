/*
 * Steps window brightness and music-stream volume by one level per call and shows the new level on
 * a CustomPlayerView through an icon and message text. Brightness is kept in
 * currentBrightnessLevel (-1 for system auto, 0 to 30 manual) and turned into a window brightness
 * by levelToBrightness. Volume is read again from AudioManager on each call, so changes made
 * elsewhere are picked up.
 */
package com.belvivan.Util.player;

import android.app.Activity;
import android.media.AudioManager;
import android.view.WindowManager;

public class BrightnessVolumeControl {

    /**
     * -1 means the window follows system brightness; writing -1f to the window restores that.
     */
    public int currentBrightnessLevel = -1;
    public int currentVolumeLevel = 1;
    private final Activity activity;

    public BrightnessVolumeControl(Activity activity) {
        this.activity = activity;
    }

    public float getScreenBrightness() {
        return activity.getWindow().getAttributes().screenBrightness;
    }

    public void setScreenBrightness(float brightness) {
        WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
        attributes.screenBrightness = brightness;
        activity.getWindow().setAttributes(attributes);
    }

    public void changeBrightness(CustomPlayerView playerView, boolean isIncrease, boolean isActivatedSystemAutoBrightness) {

        // A step that lands outside the allowed range leaves the level unchanged. At 30 an
        // increase stays 30; at 0 a decrease stays 0 unless auto brightness is allowed, in which
        // case it goes to -1.
        int newLevel = isIncrease ? currentBrightnessLevel + 1 : currentBrightnessLevel - 1;

        if (isActivatedSystemAutoBrightness && newLevel < 0) {
            currentBrightnessLevel = -1;
        } else if (newLevel >= 0 && newLevel <= 30) {
            currentBrightnessLevel = newLevel;
        }

        // With level -1 and auto brightness off, nothing is written and the window keeps its
        // current brightness.
        if (currentBrightnessLevel == -1 && isActivatedSystemAutoBrightness) {
            setScreenBrightness(-1f);
        } else if (currentBrightnessLevel != -1) {
            float brightnessValue = levelToBrightness(currentBrightnessLevel);
            setScreenBrightness(brightnessValue);
        }

        playerView.setHighlight(false);
        if (currentBrightnessLevel == -1 && isActivatedSystemAutoBrightness) {
            playerView.setIconBrightnessAuto();
            playerView.setCustomErrorMessage("");
        } else {
            playerView.setIconBrightness();
            // The level number also serves as the on-screen message, e.g. " 12".
            playerView.setCustomErrorMessage(" " + currentBrightnessLevel);
        }
    }

    public void adjustVolume(AudioManager manager, CustomPlayerView playerView, boolean isIncrease) {
        if (manager != null) {
            int maxVolume = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int currentVolume = manager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // Starts from the system volume, not the stored field, so the step is relative to the
            // real stream level.
            currentVolumeLevel = currentVolume;
            if (isIncrease) {
                currentVolume++;
            } else {
                currentVolume--;
            }

            // Going below 0 sets -1 and writes volume 0. Going above the maximum keeps the value
            // that was read, so the stream is written back unchanged.
            if (currentVolume < 0) {
                currentVolumeLevel = -1;
            } else if (currentVolume <= maxVolume) {
                currentVolumeLevel = currentVolume;
            }

            if (currentVolumeLevel == -1) {
                manager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
            } else {
                manager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolumeLevel, 0);
            }

            playerView.setHighlight(false);
            if (currentVolumeLevel == -1) {
                playerView.setIconVolumeError();
                playerView.setCustomErrorMessage("");
            } else if (currentVolumeLevel < 0) {
                playerView.setIconVolumeError();
                playerView.setCustomErrorMessage(" " + currentVolumeLevel);
            } else if (currentVolumeLevel < 10) {
                playerView.setIconVolumeDown();
                playerView.setCustomErrorMessage(" " + currentVolumeLevel);
            } else if (currentVolume <= maxVolume) {
                playerView.setIconVolumeUp();
                playerView.setCustomErrorMessage(" " + currentVolumeLevel);
            } else {
                playerView.setIconVolumeUp();
                playerView.setCustomErrorMessage(" " + currentVolumeLevel);
            }

        }
    }

    /**
     * Squares a linear ramp so low levels change brightness in small steps: level 0 gives 0.064² ≈
     * 0.0041, level 15 gives 0.532² ≈ 0.283, and level 30 gives exactly 1.0.
     */
    public float levelToBrightness(float brightnessLevel) {
        double brightness = 0.064 + ((0.031200000000000002) * brightnessLevel);
        return (float) (brightness * brightness);
    }
}
