// Stand-in for io.github.dordatec.nextlib.media3ext.ffdecoder.NextRenderersFactory (a NextLib fork
// that is not published). There is no FFmpeg here: this is media3's DefaultRenderersFactory, so
// EXTENSION_RENDERER_MODE_ON finds no extra decoders and playback uses the platform decoders.
// Used by PlayerLiveActivity and PlayerEpisodesActivity.
package io.github.dordatec.nextlib.media3ext.ffdecoder;

import android.content.Context;

import androidx.annotation.OptIn;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.exoplayer.DefaultRenderersFactory;

@OptIn(markerClass = UnstableApi.class)
public class NextRenderersFactory extends DefaultRenderersFactory {

    public NextRenderersFactory(Context context) {
        super(context);
    }
}
