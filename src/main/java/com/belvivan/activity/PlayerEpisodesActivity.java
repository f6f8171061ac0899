/*
 * Full-screen episode player. It builds one ExoPlayer with custom buffering, track selection,
 * extension renderers and an HTTP source. It then plays the episode at Callback.playPosEpisodes
 * from the shared Callback.arrayListEpisodes list, using a stream URL built from the stored server
 * and credentials. Every change of episode, whether from the side drawer or from an error retry,
 * goes through setMediaSource, which reads that shared index, so the index must be set before the
 * call. Each time playback becomes ready, the current tracks are sorted into the subtitle and
 * audio lists that feed the track dialogs. Favourites live in an in-memory list that mirrors the
 * database and is touched only on the UI thread, and onDestroy saves the current episode's
 * position, which is offered for resume the next time that episode opens.
 */
package com.belvivan.activity;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSourceFactory;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerControlView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvivan.R;
import com.belvivan.Util.AppCompat;
import com.belvivan.Util.AppCompatActivity;
import com.belvivan.Util.ApplicationUtil;
import com.belvivan.Util.FavoriteUiHelper;
import com.belvivan.Util.SharedPref;
import com.belvivan.Util.helper.DBHelper;
import com.belvivan.Util.helper.JSHelper;
import com.belvivan.Util.player.BrightnessVolumeControl;
import com.belvivan.Util.player.CustomPlayerView;
import com.belvivan.Util.view.ViewUtils;
import com.belvivan.adapter.player.AdapterEpisodesPlayer;
import com.belvivan.callback.Callback;
import com.belvivan.database.AppDatabase;
import com.belvivan.database.Favorite;
import com.belvivan.database.Recent;
import com.belvivan.dialog.AudioDescDialog;
import com.belvivan.dialog.ContenuWatchingDialog;
import com.belvivan.dialog.SettingDialog;
import com.belvivan.dialog.SubtitileDialog;
import com.belvivan.ifSupported.IsRTL;
import com.belvivan.ifSupported.IsScreenshot;
import com.google.common.collect.ImmutableList;

import io.github.anilbeesetti.nextlib.media3ext.ffdecoder.NextRenderersFactory;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PlayerEpisodesActivity extends AppCompatActivity {

    /**
     * One cookie store shared by every instance of this activity. ACCEPT_ORIGINAL_SERVER keeps
     * only cookies set by the host that sent them. onCreate installs it as the process-wide
     * CookieHandler, which HttpURLConnection-based sources such as DefaultHttpDataSource consult.
     */
    private final static CookieManager DEFAULT_COOKIE_MANAGER;

    static {
        DEFAULT_COOKIE_MANAGER = new CookieManager();
        DEFAULT_COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    /**
     * Built in onCreate and attached as a transfer listener only by buildDataSourceFactory(true).
     */
    private DefaultBandwidthMeter bandwidthMeter;
    private DataSource.Factory mediaDataSourceFactory;
    private ExoPlayer exoPlayer;
    private DefaultTrackSelector mTrackSelector;
    private LoadControl mLoadControl;
    private ProgressBar pb_player;
    private CustomPlayerView playerView;
    private JSHelper jsHelper;
    private ImageView exoSetting, subtitle, playBtn, pauseBtn, audioDesc;
    private SharedPref sharedPref;
    private DBHelper dbHelper;
    /**
     * Both come from the launching intent. The id keys favourites, recents and saved positions,
     * and the name is passed through cleanTitle before it is stored.
     */
    private String series_id = "0", series_name = "";
    private ImageView iv_fav;
    private AdapterEpisodesPlayer adapter;
    private RecyclerView rv;
    /**
     * True while the episode drawer is open. playerList flips it, and onBackPressed reads it so
     * Back closes the drawer before anything else.
     */
    public boolean isOpenList = false;
    private RelativeLayout rl_data;
    private TextView tv_player_title;
    /**
     * resizeArray and resizeArrayString are parallel arrays: the same index gives a resize mode
     * and the label shown for it, so their order and length must match.
     */
    private int[] resizeArray = {AspectRatioFrameLayout.RESIZE_MODE_FIT, AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH, AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT, AspectRatioFrameLayout.RESIZE_MODE_FILL, AspectRatioFrameLayout.RESIZE_MODE_ZOOM};
    private int[] resizeArrayString = {R.string.video_resize_fit, R.string.video_resize_fixed_width, R.string.video_resize_fixed_height, R.string.video_resize_fixed_Fill, R.string.video_resize_zoom};
    /**
     * Index into both resize arrays. Starting at 3 selects RESIZE_MODE_FILL, and setResize then
     * cycles 3, 4, 0, 1, 2, 3.
     */
    public int scaleType = 3;
    /**
     * Subtitle and audio groups from the current tracks. Both lists are cleared and rebuilt on
     * every STATE_READY and handed to the track dialogs, which see whatever the last rebuild
     * produced.
     */
    ArrayList<Tracks.Group> arrayListFormat = new ArrayList<>();
    ArrayList<Tracks.Group> arrayListAudio = new ArrayList<>();
    private AppDatabase db;
    private ExecutorService executorService;
    /**
     * In-memory mirror of stored favourites. It is filled by the preload in onCreate and is read
     * or changed only on the UI thread, so no locking is needed.
     */
    private final ArrayList<Favorite> favorite = new ArrayList<>();
    /**
     * Number of playback errors seen by this activity. onPlayerError reloads the episode while the
     * count stays below 4.
     */
    int tryPlay = 0;

    @Override
    public int setAppCompat() {
        return AppCompat.COMPAT();
    }

    @Override
    public int setLayoutResourceId() {
        return R.layout.activity_player_episodes;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // hide system bars

        final WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        // Bars hidden by the insets listener below reappear briefly on an edge swipe and then hide
        // again.
        windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        // Re-hides the system bars on every insets change, so they stay hidden after a transient
        // reveal. It then lets the view handle the insets as usual.
        getWindow().getDecorView().setOnApplyWindowInsetsListener((v, insets) -> {
            windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
            return v.onApplyWindowInsets(insets);
        });
        // Lets the content draw under the system bar areas, so the video can fill the whole
        // screen.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attributes = getWindow().getAttributes();
            // SHORT_EDGES lets the window extend into a display cutout on the short edges; the
            // field exists only from API 28.
            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(attributes);
        }


        //favorite
        executorService = Executors.newSingleThreadExecutor();
        // The single-thread executor created just above runs the recents trim and insert one after
        // another, and onDestroy shuts it down.
        db = AppDatabase.getDatabase(this);
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Read here; the list itself is only touched on the UI thread.
                List<Favorite> loaded = db.favoriteDao().getAllFavorites();
                runOnUiThread(() -> favorite.addAll(loaded));
            }
        });

        // Landscape is forced only when the shared flag is exactly TRUE; a null or false flag
        // leaves the requested orientation unchanged.
        if (Boolean.TRUE.equals(Callback.isLandscape)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        IsScreenshot.ifSupported(this);
        IsRTL.ifSupported(this);

        jsHelper = JSHelper.getInstance(this);
        dbHelper = new DBHelper(this);
        sharedPref = new SharedPref(this);
        iv_fav = findViewById(R.id.exo_fav);
        rl_data = findViewById(R.id.rl_data);
        // The empty listener makes the drawer overlay clickable, so taps on it are consumed
        // instead of reaching the player view underneath.
        rl_data.setOnClickListener(v -> {
        });
        series_id = getIntent().getStringExtra("series_id");
        series_name = cleanTitle(getIntent().getStringExtra("series_name"));


        pb_player = findViewById(R.id.pb_player);
        tv_player_title = findViewById(R.id.tv_player_title);
        TextView tv_movie_badge = findViewById(R.id.tv_movie_badge);
        if (tv_movie_badge != null) {
            tv_movie_badge.setText("SERIES");
        }

        bandwidthMeter = new DefaultBandwidthMeter.Builder(this).build();
        mediaDataSourceFactory = buildDataSourceFactory(true);

        // The process-wide handler is replaced only when it is not already this shared manager.
        CookieHandler cookieHandler = CookieHandler.getDefault();
        if (cookieHandler != DEFAULT_COOKIE_MANAGER) {
            CookieHandler.setDefault(DEFAULT_COOKIE_MANAGER);
        }

        if (CookieHandler.getDefault() != DEFAULT_COOKIE_MANAGER) {
            CookieHandler.setDefault(DEFAULT_COOKIE_MANAGER);
        }

        // Buffer targets are in milliseconds: at least 5000 and at most 30000 buffered, 1500
        // needed before playback starts and 3000 after a rebuffer. Time thresholds win over the
        // byte-size limit.
        if (mLoadControl == null)
            mLoadControl = new DefaultLoadControl.Builder()
                    .setBufferDurationsMs(5 * 1000, 30 * 1000, 1500, 3000)
                    .setPrioritizeTimeOverSizeThresholds(true)
                    .build();

        if (mTrackSelector == null) {
            mTrackSelector = new DefaultTrackSelector(this);
        }
        // Keeps selections within what the renderers and video constraints support, allows
        // adaptive selection in more than one renderer, and prefers text tracks in the device
        // locale's three-letter language code.
        mTrackSelector.setParameters(mTrackSelector
                .buildUponParameters()
                .setExceedRendererCapabilitiesIfNecessary(false)
                .setAllowMultipleAdaptiveSelections(true)
                .setExceedVideoConstraintsIfNecessary(false)
                .setPreferredTextLanguage(Locale.getDefault().getISO3Language())
                .build());

        int extensionRendererMode;
        try {
            // If the platform reports an E-AC3 decoder, extension decoders are added after the
            // platform ones (MODE_ON). Otherwise, or when the query throws, extension decoders are
            // tried first (MODE_PREFER).
            boolean hasEac3Decoder = MediaCodecUtil.getDecoderInfo("audio/eac3", false, false) != null;
            extensionRendererMode = hasEac3Decoder ? DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON : DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER;
        } catch (MediaCodecUtil.DecoderQueryException e) {
            extensionRendererMode = DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER;
            e.printStackTrace();
        }

        // NextRenderersFactory supplies the extension decoders. Decoder fallback lets the player
        // move to another decoder when one fails to initialise.
        DefaultRenderersFactory renderersFactory = new NextRenderersFactory(this).setEnableDecoderFallback(true).setExtensionRendererMode(extensionRendererMode);
        // HDMV DTS streams inside MPEG-TS are exposed as audio tracks, and the TS extractor is
        // given a larger byte window when it searches for timestamps.
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory().setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ENABLE_HDMV_DTS_AUDIO_STREAMS).setTsExtractorTimestampSearchBytes(282000);
        ExoPlayer.Builder builder = new ExoPlayer.Builder(this, renderersFactory).setLoadControl(mLoadControl).setMediaSourceFactory(new DefaultMediaSourceFactory(this, extractorsFactory)).setTrackSelector(mTrackSelector);
        HttpDataSource.Factory factory = buildHttpDataSourceFactory(null);
        DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(this, extractorsFactory).setDataSourceFactory(factory);
        // This replaces the media source factory given to the builder above, so streams are fetched
        // through the HTTP factory made just before, which has no bandwidth meter.
        builder.setMediaSourceFactory(mediaSourceFactory);
        // The rewind and fast-forward controls both move by 10 seconds.
        builder.setSeekBackIncrementMs(10000);
        builder.setSeekForwardIncrementMs(10000);
        exoPlayer = builder.build();

        AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build();
        // Passing true makes the player request audio focus and react when other audio takes it.
        exoPlayer.setAudioAttributes(audioAttributes, true);
        playerView = findViewById(R.id.nSoftsPlayerView);
        playerView.setPlayer(exoPlayer);
        // Applies the stored playback preferences. The settings dialog is given a callback that
        // reapplies them after a change.
        playerView.applySavedPlaybackSettings(jsHelper);

        // The initial resize mode comes from scaleType, which is 3 (FILL) on start.
        playerView.setResizeMode(resizeArray[scaleType]);
        playerView.setShowFastForwardButton(true);
        playerView.setShowRewindButton(true);
        playerView.setShowNextButton(false);
        playerView.setShowPreviousButton(false);
        // Keeps the last frame on screen while the player resets, for example between episodes or
        // during an error retry.
        playerView.setKeepContentOnPlayerReset(true);

        playBtn = findViewById(R.id.exo_play);
        pauseBtn = findViewById(R.id.exo_pause);
        exoSetting = findViewById(R.id.exo_setting);
        subtitle = findViewById(R.id.subtitle);
        audioDesc = findViewById(R.id.audio_desc);
        // Subtitle and audio buttons stay disabled until a STATE_READY finds matching tracks.
        ViewUtils.setControlAvailable(subtitle, false);
        ViewUtils.setControlAvailable(audioDesc, false);
        exoSetting.setOnClickListener(view -> {
            // The dialog is told whether subtitles are on, meaning the text track type is not in
            // the disabled set.
            boolean hasTrack = !exoPlayer.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT);
            new SettingDialog(this, hasTrack, () -> playerView.applySavedPlaybackSettings(jsHelper));
        });
        subtitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new SubtitileDialog(PlayerEpisodesActivity.this, arrayListFormat, new SubtitileDialog.SubtitleDialogListener() {
                    @Override
                    public void onSubmit(Tracks.Group group) {
                        // A null choice turns subtitles off. Any other group re-enables text and
                        // forces the first track of that group.
                        if (group == null) {
                            exoPlayer.setTrackSelectionParameters(exoPlayer.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build());
                        } else {
                            exoPlayer.setTrackSelectionParameters(exoPlayer.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false).setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(), 0)).build());
                        }
                    }
                });
            }
        });
        audioDesc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new AudioDescDialog(PlayerEpisodesActivity.this, arrayListAudio, new AudioDescDialog.AudioDescDialogListener() {
                    @Override
                    public void onSubmit(Tracks.Group group) {
                        // A null choice leaves the audio selection unchanged. Otherwise the first
                        // track of the chosen group is forced.
                        if (group != null) {
                            exoPlayer.setTrackSelectionParameters(exoPlayer.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false).setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(), 0)).build());
                        }
                    }
                });
            }
        });
        // The exo_play view is the one shown while playing (see onIsPlayingChanged), so tapping it
        // pauses. The exo_pause view is shown while paused and starts playback.
        playBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exoPlayer.pause();
                exoPlayer.setPlayWhenReady(false);
            }
        });

        pauseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exoPlayer.play();
                exoPlayer.setPlayWhenReady(true);
            }
        });

        // View.VISIBLE shows, View.GONE hides. The top header fades with the
        // controller, the bottom panel follows its visibility, and the
        // visible play/pause button takes focus when shown.
        playerView.setControllerVisibilityListener((PlayerControlView.VisibilityListener) visibility -> {
            View playerTop = findViewById(R.id.rl_player_top);
            if (playerTop != null) {
                if (visibility == View.VISIBLE) {
                    playerTop.setVisibility(View.VISIBLE);
                    playerTop.animate().alpha(1f).setDuration(200).start();
                } else {
                    // The header stays visible until the fade ends and only then goes GONE. The
                    // show branch restores alpha to 1 because the last hide left it at 0.
                    playerTop.animate().alpha(0f).setDuration(200)
                            .withEndAction(() -> playerTop.setVisibility(View.GONE))
                            .start();
                }
            }
            View playerBottom = findViewById(R.id.rl_player_bottom);
            if (playerBottom != null) playerBottom.setVisibility(visibility);
            // Gives D-pad focus to whichever play/pause view is showing, so remote users land on
            // it when the controller appears.
            if (visibility == View.VISIBLE) {
                if (playBtn != null && playBtn.getVisibility() == View.VISIBLE) {
                    playBtn.requestFocus();
                } else if (pauseBtn != null && pauseBtn.getVisibility() == View.VISIBLE) {
                    pauseBtn.requestFocus();
                }
            }
        });
        playerView.setControllerHideOnTouch(true);
        playerView.setControllerAutoShow(true);

        // Swipe gestures for brightness and volume.
        playerView.setBrightnessControl(new BrightnessVolumeControl(this));

        // Keeps at most 10 "serie" recents: with 10 stored, the oldest is deleted and the new one
        // inserted, so the count goes 10, 9, 10. Running on the single executor keeps this
        // activity's count, delete and insert in order.
        executorService.execute(() -> {
            if (db.recentDao().getRecentCount("serie") >= 10) {
                Recent oldestItem = db.recentDao().getOldestRecent("serie");
                if (oldestItem != null) {
                    db.recentDao().delete(oldestItem);
                }
            }
            db.recentDao().insert(new Recent(series_id, "serie"));
        });
        // Saved position of the current episode, keyed by series and episode id and season. A
        // value above 0 opens the resume dialog, which starts either there or at 0.
        int seekPosition = dbHelper.getSeekSerie(series_id, series_name, Callback.arrayListEpisodes.get(Callback.playPosEpisodes).getId(), Callback.arrayListEpisodes.get(Callback.playPosEpisodes).getSeason());
        if (seekPosition > 0) {
            new ContenuWatchingDialog(this, resume -> {
                if (resume) {
                    setMediaSource(seekPosition);
                } else {
                    setMediaSource(0);
                }
            });
        } else {
            setMediaSource(0);
        }
        exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                Player.Listener.super.onIsPlayingChanged(isPlaying);
                // The screen is kept awake only while video is actually playing.
                playerView.setKeepScreenOn(isPlaying);

                if (isPlaying) {
                    pauseBtn.setVisibility(View.GONE);
                    playBtn.setVisibility(View.VISIBLE);
                } else {
                    pauseBtn.setVisibility(View.VISIBLE);
                    playBtn.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                Player.Listener.super.onPlayerStateChanged(playWhenReady, playbackState);
                // On STATE_READY the spinner hides and the track lists are rebuilt from format 0
                // of each group. A group is a subtitle candidate when its MIME type contains
                // "application" and both id and language are set, so an application/x-subrip group
                // with a null language is skipped. Audio needs only "audio" in the MIME type and a
                // non-null id.
                if (playbackState == Player.STATE_READY) {
                    pb_player.setVisibility(View.GONE);
                    arrayListAudio.clear();
                    arrayListFormat.clear();
                    ImmutableList<Tracks.Group> trackGroups = exoPlayer.getCurrentTracks().getGroups();
                    for (int i = 0; i < trackGroups.size(); i++) {
                        String mimeType = trackGroups.get(i).getTrackFormat(0).sampleMimeType;
                        String language = trackGroups.get(i).getTrackFormat(0).language;
                        String label = trackGroups.get(i).getTrackFormat(0).label;
                        String id = trackGroups.get(i).getTrackFormat(0).id;
                        Log.d("exotruck", mimeType + " " + language + " " + label + " " + id + " ");
                        if (mimeType != null && mimeType.contains("application") && id != null && language != null) {
                            arrayListFormat.add(trackGroups.get(i));
                        }
                        if (mimeType != null && mimeType.contains("audio") && id != null) {
                            arrayListAudio.add(trackGroups.get(i));
                        }
                    }
                    ViewUtils.setControlAvailable(subtitle, !arrayListFormat.isEmpty());
                    ViewUtils.setControlAvailable(audioDesc, !arrayListAudio.isEmpty());
                } else if (playbackState == Player.STATE_BUFFERING) {
                    pb_player.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                // The player is stopped before any reload, so a retry starts from idle. With
                // tryPlay at 1, 2 and 3 the current episode reloads from 0; the fourth error shows
                // the message instead.
                exoPlayer.stop();
                pb_player.setVisibility(View.GONE);
                // Retry up to 3 times, then show the error message.
                tryPlay++;
                if (tryPlay < 4) {
                    setMediaSource(0);
                } else {
                    Toast.makeText(PlayerEpisodesActivity.this,
                            error.getMessage(),
                            Toast.LENGTH_SHORT).show();
                }
                Player.Listener.super.onPlayerError(error);
            }
        });

        findViewById(R.id.exo_resize).setOnClickListener(v -> setResize());
        findViewById(R.id.iv_back_player).setOnClickListener(v -> finish());
        findViewById(R.id.iv_close_player_list).setOnClickListener(v -> playerList());
        findViewById(R.id.ll_player_list).setOnClickListener(v -> playerList());
        // Clicking the dimmed area outside the panel closes it, same as
        // the close X.
        View backdrop = findViewById(R.id.v_outside_episodes);
        if (backdrop != null) backdrop.setOnClickListener(v -> playerList());
        rv = findViewById(R.id.rv);
        // The drawer list is built only when episodes exist. Otherwise adapter stays null, which
        // setMediaSource and playerList both check before touching it.
        if (!Callback.arrayListEpisodes.isEmpty()) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
            rv.setLayoutManager(layoutManager);
            rv.setItemAnimator(new DefaultItemAnimator());
            rv.setHasFixedSize(true);
            adapter = new AdapterEpisodesPlayer(this, Callback.arrayListEpisodes, (episodesItem, position) -> {
                // Picking another episode stores its index in the shared Callback.playPosEpisodes
                // before setMediaSource reads it, and starts it at 0. Picking the current episode
                // just closes the drawer.
                if (Callback.playPosEpisodes != position) {
                    Callback.playPosEpisodes = position;
                    setMediaSource(0);
                } else {
                    playerList();
                }
            });
            rv.setAdapter(adapter);
        }

        // Toggles the favourite by looking up series_id in the in-memory list. The list and the
        // icon change at once, and the database delete or insert runs later in the background.
        iv_fav.setOnClickListener(view -> {
            int find = -1;
            for (int i = 0; i < favorite.size(); i++) {
                if (favorite.get(i).getIdObject().equals(series_id)) {
                    find = i;
                    break;
                }
            }
            if (find > -1) {
                favorite.remove(find);
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        db.favoriteDao().deleteByIdObject(series_id);
                    }
                });
                iv_fav.setImageResource(R.drawable.ic_favorite_border);
                iv_fav.setColorFilter(Color.WHITE);
                FavoriteUiHelper.show(PlayerEpisodesActivity.this, false, series_name, iv_fav);
            } else {
                Favorite fav = new Favorite(series_id);
                favorite.add(fav);
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        db.favoriteDao().insert(fav);
                    }
                });
                iv_fav.setImageResource(R.drawable.ic_favorite);
                iv_fav.setColorFilter(getResources().getColor(R.color.heart_active));
                FavoriteUiHelper.show(PlayerEpisodesActivity.this, true, series_name, iv_fav);
            }
        });


        // AsyncTask's serial executor runs this after the favourites preload, so its post reaches
        // the UI thread after the loaded list does.
        AsyncTask.execute(() -> runOnUiThread(() -> {
            boolean isFavorite = false;
            for (int i = 0; i < favorite.size(); i++) {
                if (favorite.get(i).getIdObject().equals(series_id)) {
                    isFavorite = true;
                    break;
                }
            }
            iv_fav.setImageResource(isFavorite ? R.drawable.ic_favorite : R.drawable.ic_favorite_border);
            iv_fav.setColorFilter(isFavorite ? getResources().getColor(R.color.heart_active) : Color.WHITE);
        }));
    }

    /**
     * Loads the episode at Callback.playPosEpisodes and starts it at position ms. Nothing happens
     * unless the episode list is non-empty and the user is logged in. seekTo comes before prepare,
     * so loading begins at that position instead of at 0.
     */
    private void setMediaSource(int position) {
        if (!(Callback.arrayListEpisodes.isEmpty()) && sharedPref.isLogged()) {
            String title = cleanTitle(Callback.arrayListEpisodes.get(Callback.playPosEpisodes).getTitle());
            tv_player_title.setText(title);
            TextView tv_movie_badge = findViewById(R.id.tv_movie_badge);
            String season = Callback.arrayListEpisodes.get(Callback.playPosEpisodes).getSeason();
            // A season of " 2 " gives "SERIES • S2"; a null or blank season gives plain "SERIES".
            String badge = (season == null || season.trim().isEmpty())
                    ? "SERIES"
                    : "SERIES • S" + season.trim();
            if (tv_movie_badge != null) tv_movie_badge.setText(badge);
            // The stream URL combines the stored server, user name and password with the episode
            // id and container extension.
            MediaItem mediaItem = buildMediaItem(Uri.parse(ApplicationUtil.getSeriesEpisodeUrl(sharedPref.getServerURL(), sharedPref.getUserName(), sharedPref.getPassword(), Callback.arrayListEpisodes.get(Callback.playPosEpisodes).getId(), Callback.arrayListEpisodes.get(Callback.playPosEpisodes).getContainerExtension())));
            exoPlayer.setMediaItem(mediaItem);
            exoPlayer.seekTo(position);
            exoPlayer.prepare();
            exoPlayer.setPlayWhenReady(true);
            // Keeps the drawer scrolled to the new episode and highlights it, even while the
            // drawer is closed.
            if (adapter != null) {
                rv.scrollToPosition(Callback.playPosEpisodes);
                adapter.select(Callback.playPosEpisodes);
            }
        }
    }

    private MediaItem buildMediaItem(Uri uri) {
        return MediaItem.fromUri(uri);
    }

    /**
     * Passes the shared meter or null. When a meter is given, it receives transfer events from the
     * sources built below.
     */
    private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
        return buildDataSourceFactory(useBandwidthMeter ? bandwidthMeter : null);
    }

    /**
     * DefaultDataSourceFactory handles local, asset and content URIs itself and hands http(s) URIs
     * to the HTTP factory.
     */
    public DataSource.Factory buildDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        return new DefaultDataSourceFactory(this, bandwidthMeter, buildHttpDataSourceFactory(bandwidthMeter));
    }

    /**
     * HTTP sources send the app user agent, time out after 15 s on connect and on read, follow
     * redirects between http and https, and keep POST on 302 redirects.
     */
    public HttpDataSource.Factory buildHttpDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        return new DefaultHttpDataSource.Factory().setUserAgent(ApplicationUtil.getDefaultUserAgent()).setTransferListener(bandwidthMeter).setConnectTimeoutMs(15000).setReadTimeoutMs(15000).setAllowCrossProtocolRedirects(true).setKeepPostFor302Redirects(true);
    }

    /**
     * Advances to the next resize mode and wraps at the end: from 4 (ZOOM) it goes back to 0
     * (FIT). The matching label is then shown over the player.
     */
    private void setResize() {
        if (scaleType < (resizeArray.length - 1)) {
            scaleType = scaleType + 1;
        } else {
            scaleType = 0;
        }
        playerView.setResizeMode(resizeArray[scaleType]);
        ApplicationUtil.showText(playerView, getString(resizeArrayString[scaleType]));
    }

    /**
     * Toggles the episode drawer with animation and keeps isOpenList in step with what is on
     * screen.
     */
    private void playerList() {
        View panel = findViewById(R.id.ll_episodes_drawer_panel);
        if (isOpenList) {
            // Close: slide panel right + fade dim backdrop, then gone.
            isOpenList = false;
            if (panel != null) {
                // Slides the panel out by its own width, or by 600 px if it has not been measured
                // yet.
                int w = panel.getWidth() > 0 ? panel.getWidth() : 600;
                panel.animate()
                        .translationX(w)
                        .setDuration(220)
                        .setInterpolator(new AccelerateInterpolator(1.8f))
                        .start();
                // When the backdrop fade ends, the overlay goes GONE and the panel's translation
                // resets to 0, so the next open starts from a known state.
                rl_data.animate().alpha(0f).setDuration(220).withEndAction(() -> {
                    rl_data.setVisibility(View.GONE);
                    panel.setTranslationX(0);
                }).start();
            } else {
                rl_data.setVisibility(View.GONE);
            }
        } else {
            // Open: fade dim backdrop, then slide panel in from right.
            isOpenList = true;
            // Starts fully transparent, because the close path left alpha at 0 and the fade-in
            // needs a defined start.
            rl_data.setAlpha(0f);
            rl_data.setVisibility(View.VISIBLE);
            rl_data.animate().alpha(1f).setDuration(220).start();
            if (panel != null) {
                // Posted so the panel has been laid out after the overlay became visible; its
                // width is then known and it can start off-screen to the right.
                panel.post(() -> {
                    int w = panel.getWidth() > 0 ? panel.getWidth() : 600;
                    panel.setTranslationX(w);
                    panel.animate()
                            .translationX(0f)
                            .setDuration(260)
                            .setInterpolator(new DecelerateInterpolator(1.8f))
                            .start();
                });
            }
            if (adapter != null) {
                rv.scrollToPosition(Callback.playPosEpisodes);
                adapter.select(Callback.playPosEpisodes);
                // Focus is requested after the next layout pass, when the current episode's row
                // may exist. If the row is not yet bound, the holder is null and nothing gets
                // focus.
                rv.post(new Runnable() {
                    @Override
                    public void run() {
                        RecyclerView.ViewHolder vh = rv.findViewHolderForAdapterPosition(Callback.playPosEpisodes);
                        if (vh != null && vh.itemView != null) vh.itemView.requestFocus();
                    }
                });
            }
        }
    }

    /**
     * Strip container/extension residue from titles, such as
     * "[mp4]", "(mkv)" or a trailing ".mkv", and collapse whitespace.
     */
    public static String cleanTitle(String raw) {
        // Returns "" for null. The removals run in this order: for "Show  (mkv) S1.mp4" the
        // "(mkv)" goes, then ".mp4", then the spaces collapse, giving "Show S1". The end-anchored
        // patterns need the extension to be last: "Ep.mp4 " keeps ".mp4" because the trim runs
        // after them.
        if (raw == null) return "";
        return raw
                .replaceAll("(?i)\\[\\s*mp4\\s*\\]", "")
                .replaceAll("(?i)\\(\\s*mp4\\s*\\)", "")
                .replaceAll("(?i)\\.mp4$", "")
                .replaceAll("(?i)\\[\\s*mkv\\s*\\]", "")
                .replaceAll("(?i)\\(\\s*mkv\\s*\\)", "")
                .replaceAll("(?i)\\.mkv$", "")
                .replaceAll("\\s+", " ")
                .trim();
    }

    /**
     * Current position in ms within the loaded episode; onDestroy stores it as the resume point.
     */
    private long getCurrentSeekPosition() {
        return exoPlayer.getCurrentPosition();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (exoPlayer != null) {
            if (exoPlayer.getPlayWhenReady()) {
                exoPlayer.setPlayWhenReady(false);
                exoPlayer.getPlaybackState();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (exoPlayer != null) {
            if (exoPlayer.getPlayWhenReady()) {
                exoPlayer.setPlayWhenReady(false);
                exoPlayer.getPlaybackState();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(true);
            exoPlayer.getPlaybackState();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (playerView != null) playerView.setPlayer(null);
        } catch (Exception ignored) {
        }
        if (executorService != null) executorService.shutdown();
        if (exoPlayer != null) {
            if (!Callback.arrayListEpisodes.isEmpty()
                    && Callback.playPosEpisodes >= 0
                    && Callback.playPosEpisodes < Callback.arrayListEpisodes.size()) {
                dbHelper.addToSeekSerie(String.valueOf(getCurrentSeekPosition()), series_id, series_name, Callback.arrayListEpisodes.get(Callback.playPosEpisodes).getId(), Callback.arrayListEpisodes.get(Callback.playPosEpisodes).getSeason());
            }
            exoPlayer.setPlayWhenReady(false);
            exoPlayer.stop();
            exoPlayer.clearMediaItems();
            exoPlayer.release();
            exoPlayer = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN)
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    onBackPressed();
                    return true;
            }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        if (isOpenList) {
            playerList();
        } else if (playerView != null && playerView.isControllerFullyVisible()) {
            // Back hides the controller overlay first instead of
            // navigating away.
            playerView.hideController();
        } else {
            super.onBackPressed();
        }
    }
}
