package com.belvivan.Util.player;

import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.exoplayer.DefaultLoadControl;

import java.util.Locale;

public final class LivePlaybackConfig {

    private LivePlaybackConfig() {
    }

    /**
     * Builds a load control with shorter buffer durations than the ExoPlayer defaults, so that
     * playback starts sooner.
     *
     * @see DefaultLoadControl.Builder#setBufferDurationsMs(int, int, int, int)
     */
    public static DefaultLoadControl createLoadControl() {
        // Playback starts once 0.5 s is buffered, or 3 s after a rebuffer. The buffer is kept
        // between 15 and 30 s. Time thresholds take precedence over the size target.
        return new DefaultLoadControl.Builder()
                .setBufferDurationsMs(
                        /* minBufferMs= */ 15_000,
                        /* maxBufferMs= */ 30_000,
                        /* bufferForPlaybackMs= */ 500,
                        /* bufferForPlaybackAfterRebufferMs= */ 3_000)
                .setPrioritizeTimeOverSizeThresholds(true)
                .build();
    }

    /**
     * Builds a media item for the URI, declaring the MIME type explicitly for paths ending in
     * {@code .m3u8} or {@code .ts}.
     */
    public static MediaItem createMediaItem(Uri uri) {
        MediaItem.Builder builder = new MediaItem.Builder().setUri(uri);
        // Only the path is checked, so a query string cannot hide the extension.
        String path = uri.getPath();
        if (path != null) {
            // Locale.ROOT makes the lowercase match independent of the device locale.
            String lower = path.toLowerCase(Locale.ROOT);
            // Any other extension leaves the MIME type unset, so the player infers it.
            if (lower.endsWith(".m3u8")) {
                builder.setMimeType(MimeTypes.APPLICATION_M3U8);
            } else if (lower.endsWith(".ts")) {
                builder.setMimeType(MimeTypes.VIDEO_MP2T);
            }
        }
        return builder.build();
    }
}
