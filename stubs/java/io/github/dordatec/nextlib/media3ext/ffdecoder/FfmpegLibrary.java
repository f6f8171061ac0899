// Stand-in for io.github.dordatec.nextlib.media3ext.ffdecoder.FfmpegLibrary (a NextLib fork that is
// not published). No FFmpeg native library is bundled, so nothing is available or supported.
// Used by FfmpegSubtitleSource.kt in this package.
package io.github.dordatec.nextlib.media3ext.ffdecoder;

public final class FfmpegLibrary {

    private FfmpegLibrary() {
    }

    /** Whether the FFmpeg native library is loaded: it is not part of this build. */
    public static boolean isAvailable() {
        return false;
    }

    /** Whether FFmpeg can decode the given mime type: nothing can be decoded without the library. */
    public static boolean supportsFormat(String mimeType) {
        return isAvailable();
    }
}
