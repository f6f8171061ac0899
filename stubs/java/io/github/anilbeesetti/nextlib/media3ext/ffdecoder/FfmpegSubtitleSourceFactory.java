// Stand-in for FfmpegSubtitleSourceFactory, which this version of NextLib (nextlib-media3ext
// 1.8.0-0.9.0) does not have. No subtitle is decoded natively here, so every call goes to the
// wrapped factory. Used by FfmpegSubtitleSource.kt (withFfmpegSubtitles) in this package.
package io.github.anilbeesetti.nextlib.media3ext.ffdecoder;

import androidx.annotation.OptIn;
import androidx.media3.common.MediaItem;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.upstream.CmcdConfiguration;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import androidx.media3.extractor.text.SubtitleParser;

@OptIn(markerClass = UnstableApi.class)
public class FfmpegSubtitleSourceFactory implements MediaSource.Factory {

    private final MediaSource.Factory delegate;

    /**
     * @param dataSourceFactory would load side-loaded subtitles for FFmpeg; unused, as there is no
     *                          FFmpeg and the delegate loads them itself
     */
    public FfmpegSubtitleSourceFactory(MediaSource.Factory delegate, DataSource.Factory dataSourceFactory) {
        this.delegate = delegate;
    }

    @Override
    public MediaSource.Factory setDrmSessionManagerProvider(DrmSessionManagerProvider drmSessionManagerProvider) {
        delegate.setDrmSessionManagerProvider(drmSessionManagerProvider);
        return this;
    }

    @Override
    public MediaSource.Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy loadErrorHandlingPolicy) {
        delegate.setLoadErrorHandlingPolicy(loadErrorHandlingPolicy);
        return this;
    }

    @Override
    public MediaSource.Factory setCmcdConfigurationFactory(CmcdConfiguration.Factory cmcdConfigurationFactory) {
        delegate.setCmcdConfigurationFactory(cmcdConfigurationFactory);
        return this;
    }

    @Override
    public MediaSource.Factory setSubtitleParserFactory(SubtitleParser.Factory subtitleParserFactory) {
        delegate.setSubtitleParserFactory(subtitleParserFactory);
        return this;
    }

    @Override
    public int[] getSupportedTypes() {
        return delegate.getSupportedTypes();
    }

    @Override
    public MediaSource createMediaSource(MediaItem mediaItem) {
        return delegate.createMediaSource(mediaItem);
    }
}
