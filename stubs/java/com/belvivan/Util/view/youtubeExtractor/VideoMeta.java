// Stand-in for the missing VideoMeta of the vendored YouTube extractor (read by YouTubeUriExtractor).
package com.belvivan.Util.view.youtubeExtractor;

/** What is known about an extracted video. */
public class VideoMeta {

    private final String videoId;
    private final String title;

    public VideoMeta(String videoId, String title) {
        this.videoId = videoId;
        this.title = title;
    }

    public String getVideoId() {
        return videoId;
    }

    /** The title, or null when the video page could not be read. */
    public String getTitle() {
        return title;
    }
}
