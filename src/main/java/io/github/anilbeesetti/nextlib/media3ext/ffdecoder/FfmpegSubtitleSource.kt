package io.github.anilbeesetti.nextlib.media3ext.ffdecoder

import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.extractor.text.DefaultSubtitleParserFactory
import androidx.media3.extractor.text.SubtitleParser

/**
 * Makes this factory's subtitle parsers skip every format that is decoded natively by FFmpeg
 * (see [usesNativeSubtitles]) and returns an [FfmpegSubtitleSourceFactory] wrapping this factory.
 */
fun DefaultMediaSourceFactory.withFfmpegSubtitles(
    dataSourceFactory: DataSource.Factory,
): MediaSource.Factory {
    // A fresh default factory, so any parser factory set earlier on this factory is replaced.
    val wrappedSubtitleParserFactory = DefaultSubtitleParserFactory()

    setSubtitleParserFactory(
        object : SubtitleParser.Factory {
            // Returning false for natively decoded formats keeps media3 from parsing them, leaving
            // their samples for FFmpeg; other formats still depend on the wrapped factory.
            override fun supportsFormat(format: Format): Boolean =
                !usesNativeSubtitles(format.sampleMimeType) && wrappedSubtitleParserFactory.supportsFormat(format)

            override fun create(format: Format): SubtitleParser = wrappedSubtitleParserFactory.create(format)

            override fun getCueReplacementBehavior(format: Format): Int =
                wrappedSubtitleParserFactory.getCueReplacementBehavior(format)
        }
    )

    return FfmpegSubtitleSourceFactory(this, dataSourceFactory)
}

/**
 * Returns true if subtitles of the given mime type are decoded natively by FFmpeg instead of
 * media3's text parsers.
 */
fun usesNativeSubtitles(mime: String?): Boolean = when (mime) {
    // These formats fall back to media3's parsers when FFmpeg lacks their decoder; a null mime
    // returns false.
    MimeTypes.APPLICATION_PGS,
    MimeTypes.APPLICATION_DVBSUBS,
    MimeTypes.APPLICATION_VOBSUB -> FfmpegLibrary.supportsFormat(mime)
    // SSA only requires the FFmpeg library to be loaded.
    MimeTypes.TEXT_SSA -> FfmpegLibrary.isAvailable()
    else -> false
}
