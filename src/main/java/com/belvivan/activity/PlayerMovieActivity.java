/*
 * Plays a movie whose URL is built from the stored server and credentials plus the intent extras.
 * onCreate builds an ExoPlayer on NextRenderersFactory with decoder fallback and an HTTP source
 * with 15 s timeouts, binds it to the player view, and calls play(0). A player listener drives the
 * buffering spinner and the screen-on flag, and it handles errors: each of the first three
 * re-prepares the same URL at the last position, and the fourth is shown as a toast. onPause and
 * onResume toggle playWhenReady; onDestroy releases the player and nulls it, so later lifecycle
 * calls skip it.
 */
package com.belvivan.activity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.AspectRatioFrameLayout;

import com.belvivan.R;
import com.belvivan.Util.AppCompat;
import com.belvivan.Util.AppCompatActivity;
import com.belvivan.Util.ApplicationUtil;
import com.belvivan.Util.SharedPref;
import com.belvivan.Util.helper.JSHelper;
import com.belvivan.Util.player.CustomPlayerView;
import com.belvivan.callback.Callback;

import io.github.anilbeesetti.nextlib.media3ext.ffdecoder.NextRenderersFactory;

/**
 * Plays one movie (extras stream_id, stream_name, container_extension) from the panel's
 * movie/USER/PASS/ID.EXT path, in the app's player view with its default controls; a failed
 * start is retried three times.
 */
public class PlayerMovieActivity extends AppCompatActivity {

    /**
     * Parallel to resizeArrayString: scaleType indexes both arrays, so the two must keep the same
     * order and length.
     */
    private final int[] resizeArray = {AspectRatioFrameLayout.RESIZE_MODE_FIT, AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH, AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT, AspectRatioFrameLayout.RESIZE_MODE_FILL, AspectRatioFrameLayout.RESIZE_MODE_ZOOM};
    private final int[] resizeArrayString = {R.string.video_resize_fit, R.string.video_resize_fixed_width, R.string.video_resize_fixed_height, R.string.video_resize_fixed_Fill, R.string.video_resize_zoom};
    private int scaleType = 0;
    /**
     * Counts errors over the activity's whole life and is never reset after playback recovers, so
     * four errors in total stop the retries.
     */
    private int tryPlay = 0;
    private ExoPlayer exoPlayer;
    private CustomPlayerView playerView;
    private ProgressBar pb_player;
    private String url;

    @Override
    public int setLayoutResourceId() {
        return R.layout.activity_player_movie;
    }

    @Override
    public int setAppCompat() {
        return AppCompat.COMPAT();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowInsetsControllerCompat insets = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        insets.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        insets.hide(WindowInsetsCompat.Type.systemBars());
        // Boolean.TRUE.equals accepts a null flag and then leaves the orientation as it is.
        if (Boolean.TRUE.equals(Callback.isLandscape))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        SharedPref sharedPref = new SharedPref(this);
        // The server URL is concatenated directly before "movie/", so it must end with "/" for a
        // valid path; a missing stream_id puts the text "null" into the path.
        url = sharedPref.getServerURL() + "movie/" + sharedPref.getUserName() + "/" + sharedPref.getPassword() + "/"
                + getIntent().getStringExtra("stream_id") + "." + ApplicationUtil.cleanContainerExtension(getIntent().getStringExtra("container_extension"));
        ((TextView) findViewById(R.id.tv_player_title)).setText(getIntent().getStringExtra("stream_name"));
        pb_player = findViewById(R.id.pb_player);

        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory().setUserAgent(ApplicationUtil.getDefaultUserAgent())
                .setConnectTimeoutMs(15000).setReadTimeoutMs(15000).setAllowCrossProtocolRedirects(true);
        exoPlayer = new ExoPlayer.Builder(this, new NextRenderersFactory(this).setEnableDecoderFallback(true))
                .setMediaSourceFactory(new DefaultMediaSourceFactory(this).setDataSourceFactory(http))
                .setSeekBackIncrementMs(10000).setSeekForwardIncrementMs(10000).build();
        // Passing true makes the player manage audio focus, so it reacts when another app takes
        // the audio.
        exoPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true);
        playerView = findViewById(R.id.nSoftsPlayerView);
        playerView.setPlayer(exoPlayer);
        playerView.applySavedPlaybackSettings(JSHelper.getInstance(this));
        // Runs after the saved settings are applied, so the view starts at the mode for scaleType
        // 0 (FIT).
        playerView.setResizeMode(resizeArray[scaleType]);
        // Keeps the last frame on screen while a retry re-prepares, instead of clearing the view.
        playerView.setKeepContentOnPlayerReset(true);

        exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                // Only the buffering state shows the spinner; ready, ended and idle all hide it.
                pb_player.setVisibility(state == Player.STATE_BUFFERING ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                // The screen stays on only while video is actually playing, so a paused player
                // lets the device sleep.
                playerView.setKeepScreenOn(isPlaying);
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                pb_player.setVisibility(View.GONE);
                // Three retries from where playback stopped, then the error is shown.
                if (++tryPlay < 4) {
                    // getCurrentPosition still holds the point reached before the failure, so a
                    // retry resumes there instead of from the start.
                    play(exoPlayer.getCurrentPosition());
                } else {
                    Toast.makeText(PlayerMovieActivity.this, error.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        findViewById(R.id.iv_back_player).setOnClickListener(v -> finish());
        findViewById(R.id.exo_resize).setOnClickListener(v -> {
            // Wraps around: from ZOOM at index 4, (4 + 1) % 5 = 0 returns to FIT.
            scaleType = (scaleType + 1) % resizeArray.length;
            playerView.setResizeMode(resizeArray[scaleType]);
            ApplicationUtil.showText(playerView, getString(resizeArrayString[scaleType]));
        });
        play(0);
    }

    private void play(long position) {
        // The media item is set again on every call, so each retry rebuilds the source; seekTo
        // before prepare fixes where loading starts.
        exoPlayer.setMediaItem(MediaItem.fromUri(url));
        exoPlayer.seekTo(position);
        exoPlayer.prepare();
        exoPlayer.setPlayWhenReady(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The null check covers lifecycle calls that arrive after onDestroy released the player.
        if (exoPlayer != null) exoPlayer.setPlayWhenReady(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (exoPlayer != null) exoPlayer.setPlayWhenReady(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (exoPlayer != null) {
            // The view is detached before release so it holds no reference to a released player.
            playerView.setPlayer(null);
            exoPlayer.release();
            exoPlayer = null;
        }
    }
}
