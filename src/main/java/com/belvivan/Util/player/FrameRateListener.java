/*
 * Computes the average rendered frame rate since the first frame and shows it as "FPS: x.xx" in a
 * TextView. Each frame callback updates the counters and posts the text to the main looper. The
 * view is held weakly, so the listener does not keep it alive.
 */
package com.belvivan.Util.player;

import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.video.VideoFrameMetadataListener;

import java.lang.ref.WeakReference;

public class FrameRateListener implements VideoFrameMetadataListener {

    private final WeakReference<TextView> fpsTextViewRef;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private long frameCount = 0;
    private long startTimeNs = 0;
    private double currentFps = 0.0;

    public FrameRateListener(TextView fpsTextView) {
        this.fpsTextViewRef = new WeakReference<>(fpsTextView);
    }

    @Override
    public void onVideoFrameAboutToBeRendered(long presentationTimeUs, long releaseTimeNs, Format format, MediaFormat mediaFormat) {
        // The clock starts at the first frame and is never reset, so the result is an average over
        // the whole session, not a recent rate.
        if (frameCount == 0) {
            startTimeNs = System.nanoTime();
        }

        frameCount++;

        long elapsedTimeNs = System.nanoTime() - startTimeNs;

        // Protects the first frame, where elapsed time can be 0. For example, 120 frames over
        // 2,000,000,000 ns gives 60.00.
        if (elapsedTimeNs > 0) {
            currentFps = (double) (frameCount * 1_000_000_000L) / elapsedTimeNs;
            updateFpsTextView(currentFps);
        }
    }

    private void updateFpsTextView(double fps) {
        TextView textView = fpsTextViewRef.get();
        if (textView != null) {
            // Posts each text update to the main thread, where views must be changed; one post is
            // made per frame.
            mainHandler.post(() -> textView.setText(String.format("FPS: %.2f", fps)));
        }
    }

}
