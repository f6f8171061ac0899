package com.belvivan.Util.view.youtubeExtractor;

import android.content.Context;
import android.util.SparseArray;

/**
 * Extends {@link YouTubeExtractor} and reports extraction results as the video id, the video
 * title and a {@link SparseArray} of the found {@link YtFile}s.
 */
@Deprecated
public abstract class YouTubeUriExtractor extends YouTubeExtractor {

  public YouTubeUriExtractor(final Context context) {
    super(context);
  }

  public abstract void onUrisAvailable(String videoId, String videoTitle,
      SparseArray<YtFile> ytFiles);

  @Override
  public void onExtractionComplete(SparseArray<YtFile> ytFiles, VideoMeta videoMeta) {
    onUrisAvailable(videoMeta.getVideoId(), videoMeta.getTitle(), ytFiles);
  }
}
