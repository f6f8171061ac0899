// Stand-in for the missing base class of the vendored YouTube extractor (YouTubeUriExtractor and
// YtFile beside it in src/). YouTube cannot be reached from this app, so an extraction completes
// with no files.
package com.belvivan.Util.view.youtubeExtractor;

import android.content.Context;
import android.os.Handler;
import android.util.SparseArray;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Finds the stream files of a YouTube video and reports them, keyed by itag, on the main thread. */
public abstract class YouTubeExtractor {

    private static final Pattern VIDEO_ID = Pattern.compile("(?:v=|youtu\\.be/|embed/|shorts/)([\\w-]{11})");

    private final Handler mainHandler;

    public YouTubeExtractor(Context context) {
        mainHandler = new Handler(context.getMainLooper());
    }

    /** Starts an extraction for a YouTube link or a bare video id. */
    public void extract(String youtubeLink) {
        Matcher m = VIDEO_ID.matcher(youtubeLink);
        String videoId = m.find() ? m.group(1) : youtubeLink;
        // No stream files and no title: the video page cannot be fetched.
        mainHandler.post(() -> onExtractionComplete(new SparseArray<>(), new VideoMeta(videoId, null)));
    }

    public abstract void onExtractionComplete(SparseArray<YtFile> ytFiles, VideoMeta videoMeta);
}
