/*
 * Full-screen live TV player: one ExoPlayer plays the channel at Callback.playPosLive in the
 * shared static arrayListLive, while a slide-in drawer lists categories and their channels. Every
 * channel change goes through setMediaSource. It holds back a repeat load of the same URL, then
 * calls setMediaSourceInternal, which resets track, EPG and HUD state, records the channel in
 * recents, loads the stream and requests programme data. Remote keys, D-pad zapping, dialled
 * digits and taps move between three UI states tracked by isOpenList and isControleShow. Channel
 * and EPG loads carry generation numbers so callbacks from superseded requests are ignored, and
 * retries, zap debouncing and auto-hide timers run on main-thread handlers.
 */
package com.belvivan.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.IntentCompat;
import androidx.core.view.OneShotPreDrawListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListener;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSourceFactory;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import androidx.media3.exoplayer.util.EventLogger;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvivan.R;
import com.belvivan.Util.AppCompat;
import com.belvivan.Util.AppCompatActivity;
import com.belvivan.Util.ApplicationUtil;
import com.belvivan.Util.FavoriteUiHelper;
import com.belvivan.Util.NetworkUsageMonitor;
import com.belvivan.Util.PlayerDrawerLayoutManager;
import com.belvivan.Util.SharedPref;
import com.belvivan.Util.SlowFocusRecyclerView;
import com.belvivan.Util.helper.DBHelper;
import com.belvivan.Util.helper.Helper;
import com.belvivan.Util.player.BrightnessVolumeControl;
import com.belvivan.Util.player.CustomPlayerView;
import com.belvivan.Util.player.LiveLoadErrorHandlingPolicy;
import com.belvivan.Util.player.LivePlaybackConfig;
import com.belvivan.adapter.EpgCustomAdapterLive;
import com.belvivan.adapter.player.AdapterCapegoryPlayer;
import com.belvivan.adapter.player.AdapterLivePlayer;
import com.belvivan.asyncTask.GetCategory;
import com.belvivan.asyncTask.GetLive;
import com.belvivan.asyncTask.LoadEpg;
import com.belvivan.callback.Callback;
import com.belvivan.database.AppDatabase;
import com.belvivan.database.Category;
import com.belvivan.database.Favorite;
import com.belvivan.database.Recent;
import com.belvivan.dialog.AudioDescDialog;
import com.belvivan.dialog.SubtitileDialog;
import com.belvivan.ifSupported.IsRTL;
import com.belvivan.ifSupported.IsScreenshot;
import com.belvivan.interfaces.EpgListener;
import com.belvivan.interfaces.GetCategoryListener;
import com.belvivan.interfaces.GetLiveListener;
import com.belvivan.item.live.ItemEpg;
import com.belvivan.item.live.ItemLive;
import com.squareup.picasso.Picasso;

import io.github.anilbeesetti.nextlib.media3ext.ffdecoder.NextRenderersFactory;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PlayerLiveActivity extends AppCompatActivity {

    /**
     * Intent extra holding a single ItemLive; when present, onCreate plays just that channel
     * instead of copying Callback.arrayListLive.
     */
    private static final String EXTRA_SELECTED_CHANNEL = "selected_channel";
    /**
     * Shared 1500 ms delay with three uses: the minimum gap between two loads of the same URL in
     * setMediaSource, the wait before an automatic replay after an error or the end of a stream,
     * and the value handed to LiveLoadErrorHandlingPolicy.
     */
    private static final long MIN_LOAD_DELAY_MS = 1500;

    private ExoPlayer exoPlayer;
    private CustomPlayerView playerView;
    private SlowFocusRecyclerView rv;
    private ProgressBar pb_player;
    private GetLive loadLive;
    private GetCategory loadCategory;
    private ImageView video_size;

    // HUD
    private RelativeLayout channel_zap_hud;
    private ImageView iv_zap_logo;
    private TextView tv_zap_number, tv_zap_title, tv_zap_category, tv_zap_epg, tv_zap_res;
    private TextView tv_direct_channel_num;
    private EditText et_channel_search;
    private TextView tv_drawer_channel_count;
    private ProgressBar pb_drawer_channels;
    private TextView tv_player_title, tv_player_category, tv_player_date, data_usage_txt;
    private TextView morelist, number;
    private ImageView logo_channel, btnTryAgain, iv_player_fav;
    private LinearLayout epg_lin, ll_channels_list, ll_drawer_container, ll_retry_container;
    private LinearLayout ll_audio_track, ll_subtitle;
    private RelativeLayout rl_data;
    RelativeLayout controller;
    private TextView epg_title;
    private ProgressBar progress_title;
    private View view_drawer_scrim;
    private View liveEpgSection;

    private AdapterLivePlayer adapter;
    private AdapterCapegoryPlayer adapter_category;
    private NetworkUsageMonitor networkUsageMonitor;
    private int cat_index = 0;
    private RecyclerView rv_cat;
    private int pageSize = 1;
    private Helper helper;

    /**
     * Channels being played and listed in the drawer. The same instance is handed to
     * AdapterLivePlayer, so displayCategoryChannels clears and refills it in place and then calls
     * syncList. Callback.playPosLive indexes into it, and onCreate and onDestroy both empty it.
     */
    public static ArrayList<ItemLive> arrayListLive = new ArrayList<>();
    private ExecutorService executorService;

    private ImageView iv_play;
    private TextView fps;
    /**
     * State for a one-off frame-rate estimate: the listener set in onCreate sums positive gaps
     * between consecutive presentation timestamps while isCalculating is true, and
     * calculateAverageFps turns the sum into frames per second five seconds after start.
     */
    private long lastFrameTimeUs = -1L;
    private int frameCount = 0;
    private double totalFrameTimeUs = 0;
    private boolean isCalculating = true;

    /**
     * Digits typed on a remote for direct channel entry; handleChannelDigit keeps at most four and
     * empties it when the entry is committed.
     */
    private final StringBuilder dialedDigits = new StringBuilder();
    /**
     * Audio and text track groups of the current stream, rebuilt by updateTracksList and handed to
     * the audio and subtitle dialogs.
     */
    private final ArrayList<Tracks.Group> arrayListAudio = new ArrayList<>();
    private final ArrayList<Tracks.Group> arrayListFormat = new ArrayList<>();
    private Runnable hideZapRunnable;
    private Runnable hideAspectRatioRunnable;
    private Runnable commitDialRunnable;
    private LinearLayout hud_aspect_ratio;
    private TextView tv_aspect_ratio_hud;
    Long startGlobal, endGlobal;
    private LoadEpg loadEpg;
    /**
     * Incremented on each load in setMediaSourceInternal; an EPG result whose captured number no
     * longer matches belongs to an earlier channel and is dropped.
     */
    private int epgLoadGeneration;
    private SharedPref sharedPref;
    private DBHelper dbHelper;
    private final Handler retryHandler = new Handler(Looper.getMainLooper());
    /**
     * Time (elapsedRealtime) and URL of the last stream handed to the player, read by
     * setMediaSource to hold back a repeat load and by showChannelZapHud to decide whether the EPG
     * line fits the shown channel.
     */
    private long lastMediaLoadTimeMs = 0;
    private String lastMediaUrl = "";
    private final Handler mediaLoadHandler = new Handler(Looper.getMainLooper());
    /**
     * Deferred load posted by setMediaSource when the same URL is asked for too soon; each path
     * that starts or abandons a load removes it first, so only the newest request can run.
     */
    private final Runnable pendingMediaLoadRunnable = this::setMediaSourceInternal;
    private DefaultBandwidthMeter bandwidthMeter;
    private DataSource.Factory mediaDataSourceFactory;
    /**
     * One process-wide cookie store that accepts cookies only from the server that set them.
     * onCreate installs it as the default CookieHandler when it is not already, so
     * HttpURLConnection requests, which DefaultHttpDataSource makes, share it.
     */
    private static final CookieManager DEFAULT_COOKIE_MANAGER;

    static {
        DEFAULT_COOKIE_MANAGER = new CookieManager();
        DEFAULT_COOKIE_MANAGER.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
    }

    private DefaultTrackSelector mTrackSelector;

    /**
     * Builds an intent that opens the player on exactly one channel; onCreate reads the channel
     * back with getSerializableExtra.
     */
    public static Intent createChannelIntent(Context context, ItemLive channel) {
        return new Intent(context, PlayerLiveActivity.class).putExtra(EXTRA_SELECTED_CHANNEL, channel);
    }

    private final Handler zapHandler = new Handler(Looper.getMainLooper());
    private final Runnable zapRunnable = this::setMediaSource;

    /**
     * Debounces D-pad zapping: each press cancels the pending load and posts it again 400 ms
     * later. Flipping through five channels quickly loads only the last, while the zap HUD updates
     * on every press.
     */
    private void scheduleZapMediaSource() {
        zapHandler.removeCallbacks(zapRunnable);
        zapHandler.postDelayed(zapRunnable, 400);
    }

    /**
     * Parallel arrays: resizeArray[i] is a player resize mode and resizeArrayString[i] its label,
     * so both must keep the same length and order; scaleType indexes both.
     */
    private int[] resizeArray = {AspectRatioFrameLayout.RESIZE_MODE_FIT, AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH, AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT, AspectRatioFrameLayout.RESIZE_MODE_FILL, AspectRatioFrameLayout.RESIZE_MODE_ZOOM};
    private int[] resizeArrayString = {R.string.video_resize_fit, R.string.video_resize_fixed_width, R.string.video_resize_fixed_height, R.string.video_resize_fixed_Fill, R.string.video_resize_zoom};
    ImageView iv_close_player_list;
    private Handler handler = new Handler();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides status and navigation bars; a swipe shows them for a moment without leaving this
        // mode.
        WindowInsetsControllerCompat insetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        insetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        insetsController.hide(WindowInsetsCompat.Type.systemBars());

        // On Android 9 and later the video may extend into a display cutout along the short edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }

        fps = findViewById(R.id.fps);
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        // Single background thread for the recent-channel database writes made on each channel
        // change, so these writes run one after another.
        executorService = Executors.newSingleThreadExecutor();
        db = AppDatabase.getDatabase(this);

        // Preloads favourites and recent entries so the favourite icon and lists can use them.
        // The lists are read and written on the UI thread only. Playback may already have
        // started, so the playing channel's icon and the drawer are refreshed once they arrive.
        AsyncTask.execute(() -> {
            try {
                ArrayList<Favorite> loadedFavorites = new ArrayList<>(db.favoriteDao().getAllFavorites());
                ArrayList<Recent> loadedRecent = new ArrayList<>(db.recentDao().getAllRecents("live"));
                runOnUiThread(() -> {
                    favorite.addAll(loadedFavorites);
                    recent.addAll(loadedRecent);
                    if (adapter != null) {
                        adapter.setListFavorite(extractIds(favorite));
                        adapter.notifyDataSetChanged();
                    }
                    if (playingStreamId != null) {
                        boolean isFav = Arrays.asList(extractIds(favorite)).contains(playingStreamId);
                        iv_player_fav.setImageResource(isFav ? R.drawable.ic_favorite : R.drawable.ic_favorite_border);
                    }
                });
            } catch (Exception ignored) {}
        });

        if (Boolean.TRUE.equals(Callback.isLandscape)) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        IsScreenshot.ifSupported(this);
        IsRTL.ifSupported(this);

        rv_epg = findViewById(R.id.rv_epg);
        // EPG strip with two columns, the current and the next programme, filled by the LoadEpg
        // callback in setMediaSourceInternal.
        rv_epg.setLayoutManager(new GridLayoutManager(this, 2));
        rv_epg.setHasFixedSize(true);
        adapterEpg = new EpgCustomAdapterLive(this, epgArrayListFiltred);
        rv_epg.setAdapter(adapterEpg);

        sharedPref = new SharedPref(this);
        dbHelper = new DBHelper(this);
        helper = new Helper(this);
        rl_data = findViewById(R.id.rl_data);
        ll_drawer_container = findViewById(R.id.ll_drawer_container);
        view_drawer_scrim = findViewById(R.id.view_drawer_scrim);
        logo_channel = findViewById(R.id.logo_channel);
        number = findViewById(R.id.number);
        video_size = findViewById(R.id.video_size);
        epg_lin = findViewById(R.id.epg_lin);
        epg_title = findViewById(R.id.epg_title);
        progress_title = findViewById(R.id.progress_title);
        morelist = findViewById(R.id.morelist);
        ll_channels_list = findViewById(R.id.ll_channels_list);
        tv_player_title = findViewById(R.id.tv_player_title);
        tv_player_category = findViewById(R.id.tv_player_category);
        tv_player_date = findViewById(R.id.tv_player_date);
        data_usage_txt = findViewById(R.id.data_usage_txt);
        controller = findViewById(R.id.controller);
        controller.setVisibility(View.GONE);
        pb_player = findViewById(R.id.pb_player);
        btnTryAgain = findViewById(R.id.iv_reset);
        ll_retry_container = findViewById(R.id.ll_retry_container);
        liveEpgSection = findViewById(R.id.live_epg_section);
        iv_play = findViewById(R.id.iv_play);
        iv_player_fav = findViewById(R.id.iv_player_fav);
        hud_aspect_ratio = findViewById(R.id.hud_aspect_ratio);
        tv_aspect_ratio_hud = findViewById(R.id.tv_aspect_ratio_hud);
        channel_zap_hud = findViewById(R.id.channel_zap_hud);
        iv_zap_logo = findViewById(R.id.iv_zap_logo);
        tv_zap_number = findViewById(R.id.tv_zap_number);
        tv_zap_title = findViewById(R.id.tv_zap_title);
        tv_zap_category = findViewById(R.id.tv_zap_category);
        tv_zap_epg = findViewById(R.id.tv_zap_epg);
        tv_zap_res = findViewById(R.id.tv_zap_res);
        tv_direct_channel_num = findViewById(R.id.tv_direct_channel_num);
        et_channel_search = findViewById(R.id.et_channel_search);
        tv_drawer_channel_count = findViewById(R.id.tv_drawer_channel_count);
        pb_drawer_channels = findViewById(R.id.pb_drawer_channels);

        if (et_channel_search != null) {
            // D-pad focus does not raise the keyboard; it appears only when the field is clicked.
            et_channel_search.setShowSoftInputOnFocus(false);
            et_channel_search.setOnClickListener(v -> {
                v.requestFocus();
                WindowCompat.getInsetsController(getWindow(), v).show(WindowInsetsCompat.Type.ime());
            });
            et_channel_search.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (adapter != null) {
                        adapter.filter(s != null ? s.toString() : "");
                        if (tv_drawer_channel_count != null) {
                            tv_drawer_channel_count.setText(String.valueOf(adapter.getItemCount()));
                        }
                    }
                }
                @Override
                public void afterTextChanged(Editable s) {}
            });
        }

        View scrim = findViewById(R.id.view_drawer_scrim);
        if (scrim != null) {
            // Tapping the dimmed area beside the open drawer closes it.
            scrim.setOnClickListener(v -> { if (isOpenList) playerList(); });
        }

        ll_audio_track = findViewById(R.id.ll_audio_track);
        ll_subtitle = findViewById(R.id.ll_subtitle);
        if (ll_audio_track != null) {
            ll_audio_track.setOnClickListener(v -> {
                // The chooser opens only when the stream has two or more audio groups. The chosen
                // group's first track is pinned with a TrackSelectionOverride, and audio is
                // re-enabled in case it had been disabled.
                if (arrayListAudio.size() > 1) {
                    new AudioDescDialog(this, arrayListAudio, format -> {
                        if (format != null && exoPlayer != null) {
                            exoPlayer.setTrackSelectionParameters(exoPlayer.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_AUDIO, false).setOverrideForType(new TrackSelectionOverride(format.getMediaTrackGroup(), 0)).build());
                        }
                    });
                } else {
                    Toast.makeText(this, "No additional audio tracks", Toast.LENGTH_SHORT).show();
                }
            });
        }

        if (ll_subtitle != null) {
            ll_subtitle.setOnClickListener(v -> {
                if (!arrayListFormat.isEmpty()) {
                    new SubtitileDialog(this, arrayListFormat, format -> {
                        if (exoPlayer != null) {
                            // A null choice from the subtitle dialog turns text tracks off; any
                            // other choice re-enables them and pins the first track of that group.
                            if (format == null) {
                                exoPlayer.setTrackSelectionParameters(exoPlayer.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build());
                            } else {
                                exoPlayer.setTrackSelectionParameters(exoPlayer.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false).setOverrideForType(new TrackSelectionOverride(format.getMediaTrackGroup(), 0)).build());
                            }
                        }
                    });
                } else {
                    Toast.makeText(this, "No subtitles available", Toast.LENGTH_SHORT).show();
                }
            });
        }

        View refreshBtn = findViewById(R.id.ll_refresh);
        if (refreshBtn != null) {
            refreshBtn.setOnClickListener(v -> {
                Toast.makeText(this, "Reloading stream...", Toast.LENGTH_SHORT).show();
                // The manual reload still goes through the throttle, so pressing it within 1500 ms
                // of the last load of the same URL defers the reload rather than dropping it.
                setMediaSource();
            });
        }

        rv_cat = findViewById(R.id.rv_cat);
        PlayerDrawerLayoutManager rvLayoutManager = new PlayerDrawerLayoutManager(this);
        rv_cat.setLayoutManager(rvLayoutManager);
        rv_cat.setItemAnimator(new DefaultItemAnimator());
        rv_cat.setHasFixedSize(true);
        // Posted rather than run inline, so the category request starts after onCreate has
        // returned.
        new Handler().postDelayed(this::getDataCat, 0);

        // The download value is divided by 1,048,576 and shown with two decimals, e.g. 3,145,728
        // becomes "3.00 MB/s". The text is set through runOnUiThread before the view is touched.
        networkUsageMonitor = new NetworkUsageMonitor((downloadSpeed, uploadSpeed) -> runOnUiThread(() -> {
            String speedText = String.format(Locale.US, "%.2f MB/s", downloadSpeed / (1024.0 * 1024.0));
            if (data_usage_txt != null) data_usage_txt.setText(speedText);
        }));

        // bandwidthMeter must exist before buildDataSourceFactory(true); otherwise a null meter
        // is passed.
        bandwidthMeter = new DefaultBandwidthMeter.Builder(this).build();
        // Factory with the bandwidth meter as transfer listener; the player below uses a second
        // factory built without it.
        mediaDataSourceFactory = buildDataSourceFactory(true);
        if (CookieHandler.getDefault() != DEFAULT_COOKIE_MANAGER) CookieHandler.setDefault(DEFAULT_COOKIE_MANAGER);
        if (mTrackSelector == null) mTrackSelector = new DefaultTrackSelector(this);
        // Renderers come from NextRenderersFactory with extension renderers on and decoder
        // fallback enabled, so a format a decoder fails on can be tried with another; its ffmpeg
        // decoders are detected by name further down.
        DefaultRenderersFactory renderersFactory = new NextRenderersFactory(this)
                .setEnableDecoderFallback(true)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
        // Transport streams also expose HDMV DTS audio, and up to 188 × 1500 = 282,000 bytes (1500
        // MPEG-TS packets of 188 bytes) are searched for timestamps.
        DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory()
                .setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ENABLE_HDMV_DTS_AUDIO_STREAMS)
                .setTsExtractorTimestampSearchBytes(188 * 1500);
        // Media sources use the factory without the bandwidth meter plus a
        // LiveLoadErrorHandlingPolicy built from MIN_LOAD_DELAY_MS; buffering limits come from
        // LivePlaybackConfig.
        exoPlayer = new ExoPlayer.Builder(this, renderersFactory)
                .setLoadControl(LivePlaybackConfig.createLoadControl())
                .setTrackSelector(mTrackSelector)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(buildDataSourceFactory(false), extractorsFactory)
                        .setLoadErrorHandlingPolicy(new LiveLoadErrorHandlingPolicy(MIN_LOAD_DELAY_MS)))
                .build();

        AudioAttributes musicAttributes = new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build();
        // Passing true lets the player handle audio focus itself, pausing or ducking when another
        // app takes it.
        exoPlayer.setAudioAttributes(musicAttributes, true);
        exoPlayer.addAnalyticsListener(new EventLogger(mTrackSelector));
        exoPlayer.addAnalyticsListener(new AnalyticsListener() {
            @Override
            public void onVideoDecoderInitialized(@NonNull EventTime eventTime, @NonNull String decoderName, long initializedTimestampMs, long initializationDurationMs) {
                // A decoder name starting with "ffmpeg" marks that software decoding has drawn
                // into the video view; resetSoftwareVideoSurface reads and clears this flag on the
                // next channel change.
                if (decoderName.startsWith("ffmpeg")) {
                    softwareVideoSurfaceUsed = true;
                }
            }
        });
        playerView = findViewById(R.id.nSoftsPlayerView);
        // Must run before setUseController below, because it creates hideControllerRunnable, which
        // setUseController removes and posts.
        setupAutoHideController();
        playerView.setPlayer(exoPlayer);
        setUseController(false);
        playerView.setUseController(false);
        playerView.setControllerHideOnTouch(false);
        playerView.setControllerAutoShow(false);
        playerView.setBrightnessControl(new BrightnessVolumeControl(this));
        playerView.setResizeMode(resizeArray[scaleType]);

        rv = findViewById(R.id.rv);
        rv.setItemAnimator(null);

        arrayListLive.clear();
        // Two entry modes: a single channel from createChannelIntent, played at position 0 with
        // its own category, or the list already in Callback.arrayListLive, with the category taken
        // from the "cat_id" extra and the position left as the caller set it.
        ItemLive selectedChannel = IntentCompat.getSerializableExtra(getIntent(), EXTRA_SELECTED_CHANNEL, ItemLive.class);
        if (selectedChannel != null) {
            arrayListLive.add(selectedChannel);
            Callback.playPosLive = 0;
            cat_id = selectedChannel.getCategory_id();
        } else {
            arrayListLive.addAll(Callback.arrayListLive);
            cat_id = getIntent().getStringExtra("cat_id");
        }
        // A missing category falls back to "0", the favourites entry that getDataCat puts first in
        // the category list.
        if (cat_id == null) cat_id = "0";
        // Callback.catId names the category of the playing channel; comparing it with cat_id tells
        // whether the drawer is showing that channel's category.
        Callback.catId = cat_id;
        View liveDot = findViewById(R.id.live_dot);
        if (liveDot != null) liveDot.startAnimation(AnimationUtils.loadAnimation(this, R.anim.pulse));

        exoPlayer.setVideoFrameMetadataListener((presentationTimeUs, releaseTimeNs, format, mediaFormat) -> {
            if (isCalculating) {
                // The first frame only sets the reference; later frames add their gap, e.g.
                // timestamps 0, 40,000 and 80,000 µs give two gaps totalling 80,000 µs. Gaps of
                // zero or less, from repeated or out-of-order timestamps, are skipped.
                if (lastFrameTimeUs != -1L) {
                    long deltaUs = presentationTimeUs - lastFrameTimeUs;
                    if (deltaUs > 0) {
                        totalFrameTimeUs += deltaUs;
                        frameCount++;
                    }
                }
                lastFrameTimeUs = presentationTimeUs;
            }
        });
        // Runs once: after five seconds the estimate is shown and sampling stops for the rest of
        // the activity.
        new Handler(Looper.getMainLooper()).postDelayed(this::calculateAverageFps, 5000);
        exoPlayer.addListener(new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                Player.Listener.super.onIsPlayingChanged(isPlaying);
                playerView.setKeepScreenOn(isPlaying);
                if (isPlaying) {
                    iv_play.setImageResource(R.drawable.ic_pause);
                    if (ll_retry_container != null) ll_retry_container.setVisibility(View.GONE);
                }
            }

            @Override
            public void onEvents(@NonNull Player player, @NonNull Player.Events events) {
                // The flag is cleared in setMediaSourceInternal and set here, so until a new
                // channel shows a frame the spinner stays up and the adapter does not mark the
                // channel as playing.
                if (events.contains(Player.EVENT_RENDERED_FIRST_FRAME)) {
                    hasRenderedFirstFrame = true;
                }

                // Only events that can change the spinner or the playing indicator go further; all
                // others return here.
                if (!events.containsAny(
                        Player.EVENT_RENDERED_FIRST_FRAME,
                        Player.EVENT_TRACKS_CHANGED,
                        Player.EVENT_IS_PLAYING_CHANGED,
                        Player.EVENT_PLAYBACK_STATE_CHANGED,
                        Player.EVENT_PLAY_WHEN_READY_CHANGED
                )) {
                    return;
                }

                Tracks tracks = player.getCurrentTracks();
                boolean hasActiveVideoTrack = tracks.isTypeSelected(C.TRACK_TYPE_VIDEO);
                // Audio-only streams never render a video frame, so an audio track selected
                // without video counts as rendering.
                boolean isAudioOnly = !hasActiveVideoTrack && tracks.isTypeSelected(C.TRACK_TYPE_AUDIO);
                boolean renderingLiveStream = hasRenderedFirstFrame || isAudioOnly;
                if (adapter != null) {
                    adapter.setPlaybackActive(player.isPlaying() && renderingLiveStream);
                }

                int playbackState = player.getPlaybackState();
                if (playbackState == Player.STATE_BUFFERING) {
                    pb_player.setVisibility(View.VISIBLE);
                } else if (playbackState == Player.STATE_READY) {
                    pb_player.setVisibility(
                            !player.getPlayWhenReady() || renderingLiveStream
                                    ? View.GONE
                                    : View.VISIBLE);
                }
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                Player.Listener.super.onPlayerStateChanged(playWhenReady, playbackState);
                // Once ready with play requested, the play button shows pause, the retry panel
                // hides and the track lists are refreshed from the player.
                if (playbackState == Player.STATE_READY && playWhenReady) {
                    iv_play.setImageResource(R.drawable.ic_pause);
                    if (ll_retry_container != null) ll_retry_container.setVisibility(View.GONE);
                    updateTracksFromPlayer();
                }
                // The end of a live stream is treated as a drop: after 1500 ms the same channel is
                // loaded again unless the activity is finishing or destroyed. Earlier pending
                // retries are cancelled first, so one replay at most is queued.
                if (playbackState == Player.STATE_ENDED) {
                    retryHandler.removeCallbacksAndMessages(null);
                    retryHandler.postDelayed(() -> {
                        if (!isFinishing() && !isDestroyed()) {
                            Toast.makeText(PlayerLiveActivity.this, "Replaying live stream", Toast.LENGTH_SHORT).show();
                            setMediaSource();
                        }
                    }, MIN_LOAD_DELAY_MS);
                }
            }

            @Override
            public void onTracksChanged(Tracks tracks) {
                Player.Listener.super.onTracksChanged(tracks);
                updateTracksList(tracks);
            }

            @Override
            public void onVideoSizeChanged(final VideoSize videoSize) {
                int width = videoSize.width;
                int height = videoSize.height;
                String resName;
                // Both dimensions must reach a tier: 1920×800 fails the 1080 height check and is
                // labelled HD 720p, and 1440×1080 fails the width check and is also HD 720p.
                // Anything under 1280×720 is labelled SD 480p.
                if (width >= 7680 && height >= 4320) {
                    video_size.setImageDrawable(getDrawable(R.drawable.s_8k));
                    resName = "8K UHD";
                } else if (width >= 3840 && height >= 2160) {
                    video_size.setImageDrawable(getDrawable(R.drawable.s_4k));
                    resName = "4K UHD";
                } else if (width >= 1920 && height >= 1080) {
                    video_size.setImageDrawable(getDrawable(R.drawable.s_1080));
                    resName = "FHD 1080p";
                } else if (width >= 1280 && height >= 720) {
                    video_size.setImageDrawable(getDrawable(R.drawable.s_720));
                    resName = "HD 720p";
                } else {
                    video_size.setImageDrawable(getDrawable(R.drawable.s_480));
                    resName = "SD 480p";
                }
                if (tv_zap_res != null) tv_zap_res.setText(resName);
            }

            @Override
            public void onPlayerError(@NonNull PlaybackException error) {
                // Falling behind the live window is recovered in place: jump to the default live
                // position and prepare again, without reloading the media item or waiting.
                if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                    retryHandler.removeCallbacksAndMessages(null);
                    exoPlayer.seekToDefaultPosition();
                    exoPlayer.prepare();
                    return;
                }

                // Other errors are retried unless they carry an HTTP response code that
                // LiveLoadErrorHandlingPolicy treats as non-retriable; errors with no HTTP
                // response code are retried.
                HttpDataSource.InvalidResponseCodeException responseException = LiveLoadErrorHandlingPolicy.findInvalidResponseCodeException(error);
                boolean shouldAttemptReplay = responseException == null || !LiveLoadErrorHandlingPolicy.isNonRetriableHttpCode(responseException.responseCode);

                if (shouldAttemptReplay) {
                    retryHandler.removeCallbacksAndMessages(null);
                    retryHandler.postDelayed(() -> {
                        if (!isFinishing() && !isDestroyed()) setMediaSource();
                    }, MIN_LOAD_DELAY_MS);
                } else {
                    // No retry: pending retries and deferred loads are cancelled, the retry panel
                    // appears and the spinner and play button are hidden until the user retries.
                    retryHandler.removeCallbacksAndMessages(null);
                    mediaLoadHandler.removeCallbacks(pendingMediaLoadRunnable);
                    if (ll_retry_container != null) ll_retry_container.setVisibility(View.VISIBLE);
                    btnTryAgain.setVisibility(View.VISIBLE);
                    pb_player.setVisibility(View.GONE);
                    iv_play.setImageResource(R.drawable.ic_play);
                    iv_play.setVisibility(View.GONE);
                    Toast.makeText(PlayerLiveActivity.this, getResources().getString(R.string.err_server_error), Toast.LENGTH_SHORT).show();
                }
                Player.Listener.super.onPlayerError(error);
            }
        });
        // With a list already in hand the channel plays at once; otherwise the channels of cat_id
        // are fetched first and playback starts when they arrive, at position 0.
        if (!arrayListLive.isEmpty()) {
            setAdapterToListview();
            setMediaSource();
        } else {
            Callback.playPosLive = 0;
            page = 1;
            new Handler().postDelayed(this::loadInitialData, 0);
        }
        // Both retry buttons hide the panel, show the spinner and reload through setMediaSource,
        // which still applies the same-URL delay.
        View.OnClickListener retryListener = v -> {
            if (ll_retry_container != null) ll_retry_container.setVisibility(View.GONE);
            btnTryAgain.setVisibility(View.GONE);
            pb_player.setVisibility(View.VISIBLE);
            setMediaSource();
        };
        btnTryAgain.setOnClickListener(retryListener);
        Button btnRetryPlayer = findViewById(R.id.btn_try_again);
        if (btnRetryPlayer != null) btnRetryPlayer.setOnClickListener(retryListener);
        findViewById(R.id.ll_channels_list).setOnClickListener(v -> playerList());
        iv_close_player_list = findViewById(R.id.iv_close_player_list);
        if (iv_close_player_list != null) iv_close_player_list.setOnClickListener(v -> playerList());
        findViewById(R.id.ll_aspect_ratio).setOnClickListener(v -> setResize());
        findViewById(R.id.iv_back_player).setOnClickListener(v -> finish());
        iv_play.setOnClickListener(v -> {
            // Toggles play and pause, then sets the icon from the resulting state rather than the
            // previous one.
            exoPlayer.setPlayWhenReady(!exoPlayer.getPlayWhenReady());
            iv_play.setImageResource(exoPlayer.getPlayWhenReady() ? R.drawable.ic_pause : R.drawable.ic_play);
        });
        iv_player_fav.setOnClickListener(v -> {
            // Favourite toggle for the playing channel: the in-memory list, the adapter and the
            // icon change at once. Nothing happens when the play position is outside
            // arrayListLive.
            if (arrayListLive == null || arrayListLive.isEmpty() || Callback.playPosLive < 0 || Callback.playPosLive >= arrayListLive.size()) return;
            int position = -1;
            for (int i = 0; i < favorite.size(); i++) {
                if (favorite.get(i).getIdObject().equals(arrayListLive.get(Callback.playPosLive).getStreamID())) {
                    position = i;
                    break;
                }
            }
            String streamId = arrayListLive.get(Callback.playPosLive).getStreamID();
            if (position > -1) {
                favorite.remove(position);
                adapter.setListFavorite(extractIds(favorite));
                adapter.notifyDataSetChanged();
                AsyncTask.execute(() -> db.favoriteDao().deleteByIdObject(streamId));
                // The icon and the list change at once. The database write runs in the background.
                iv_player_fav.setImageResource(R.drawable.ic_favorite_border);
                FavoriteUiHelper.show(PlayerLiveActivity.this, false, arrayListLive.get(Callback.playPosLive).getName(), iv_player_fav);
            } else {
                Favorite fav = new Favorite(streamId);
                favorite.add(fav);
                adapter.setListFavorite(extractIds(favorite));
                adapter.notifyDataSetChanged();
                AsyncTask.execute(() -> db.favoriteDao().insert(fav));
                iv_player_fav.setImageResource(R.drawable.ic_favorite);
                FavoriteUiHelper.show(PlayerLiveActivity.this, true, arrayListLive.get(Callback.playPosLive).getName(), iv_player_fav);
            }
        });
    }

    private void updateTracksFromPlayer() {
        if (exoPlayer != null) {
            updateTracksList(exoPlayer.getCurrentTracks());
        }
    }

    /**
     * Rebuilds both lists from the track groups, skipping a group whose first track the device
     * cannot play. The subtitle button shows with one or more text groups, the audio button only
     * with two or more. setMediaSourceInternal passes Tracks.EMPTY on each channel change, which
     * hides both.
     */
    private void updateTracksList(Tracks tracks) {
        if (tracks == null) return;
        arrayListFormat.clear();
        arrayListAudio.clear();
        for (Tracks.Group group : tracks.getGroups()) {
            if (!group.isTrackSupported(0)) continue;
            if (group.getType() == C.TRACK_TYPE_TEXT) {
                arrayListFormat.add(group);
            } else if (group.getType() == C.TRACK_TYPE_AUDIO) {
                arrayListAudio.add(group);
            }
        }
        runOnUiThread(() -> {
            if (ll_subtitle != null) ll_subtitle.setVisibility(arrayListFormat.isEmpty() ? View.GONE : View.VISIBLE);
            if (ll_audio_track != null) ll_audio_track.setVisibility(arrayListAudio.size() <= 1 ? View.GONE : View.VISIBLE);
        });
    }

    private void calculateAverageFps() {
        isCalculating = false;
        if (frameCount > 0 && totalFrameTimeUs > 0) {
            // frameCount counts gaps, so the rate is gaps divided by the seconds they span, e.g.
            // 125 gaps over 5,000,000 µs gives 25 FPS; the cast truncates rather than rounds. With
            // no samples the label is left unchanged.
            double averageFps = frameCount / (totalFrameTimeUs / 1_000_000.0);
            if (fps != null) {
                fps.setText(String.format(Locale.US, "%d FPS", (int) averageFps));
            }
        }
    }

    private void getDataCat() {
        // Cancels any earlier category request so only one result updates the list.
        if (loadCategory != null) loadCategory.cancel();
        loadCategory = new GetCategory(this, 1, new GetCategoryListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onEnd(String success, ArrayList<Category> categories) {
                // Two pseudo-categories come first, id 0 for favourites and id -1 for recents,
                // then the server's categories. cat_index is found by comparing ids as strings and
                // keeps its previous value when none matches. A failed or empty result leaves the
                // list untouched.
                if (success.equals("1")) {
                    if (!categories.isEmpty()) {
                        arrayListCat.clear();
                        arrayListCat.add(new Category(0, getString(R.string.favourite), 1, 0, ""));
                        arrayListCat.add(new Category(-1, getString(R.string.recent), 1, 0, ""));
                        arrayListCat.addAll(categories);
                        if (cat_id.equals("0")) {
                            is_fav = true;
                        }
                        for (int i = 0; i < arrayListCat.size(); i++) {
                            if (("" + arrayListCat.get(i).getCategory_id()).equals(cat_id)) {
                                cat_index = i;
                                break;
                            }
                        }
                        setAdapterToCatListview();
                        if (tv_player_category != null) {
                            tv_player_category.setText(getCategoryName(cat_id));
                        }
                        if (morelist != null) {
                            morelist.setText(getCategoryName(cat_id));
                        }
                    }
                }
            }
        });
        loadCategory.execute();
    }

    /**
     * "0" and "-1" name the favourites and recent pseudo-categories, other ids are looked up in
     * arrayListCat, and null or an unknown id, for example before categories have loaded, gives
     * "LIVE".
     */
    public String getCategoryName(String catId) {
        if (catId == null) return "LIVE";
        if (catId.equals("0")) return getString(R.string.favourite);
        if (catId.equals("-1")) return getString(R.string.recent);
        if (arrayListCat != null) {
            for (Category category : arrayListCat) {
                if (String.valueOf(category.getCategory_id()).equals(catId)) {
                    return category.getName();
                }
            }
        }
        return "LIVE";
    }

    public void setAdapterToCatListview() {
        // A new adapter is built each time categories load. Picking a category updates cat_id, the
        // favourites flag and both headers, then loads that category's channels without changing
        // what is playing. Moving up out of the list sends focus to the search box.
        adapter_category = new AdapterCapegoryPlayer(this, cat_index, arrayListCat, new AdapterCapegoryPlayer.RecyclerItemClickListener() {
            @Override
            public void onClickListener(Category category, int position) {
                cat_id = "" + category.getCategory_id();
                is_fav = cat_id.equals("0");
                cat_index = position;
                if (morelist != null) {
                    morelist.setText(category.getName());
                }
                if (tv_player_category != null) {
                    tv_player_category.setText(category.getName());
                }
                loadCategoryChannels(cat_id);
            }

            @Override
            public void onKeyUp() {
                View searchView = findViewById(R.id.et_channel_search);
                if (searchView != null) {
                    searchView.requestFocus();
                }
            }
        });
        rv_cat.scrollToPosition(cat_index);
        rv_cat.setAdapter(adapter_category);
    }
    private ArrayList<Category> arrayListCat = new ArrayList<>();
    private ArrayList<Favorite> favorite = new ArrayList<>();
    private ArrayList<Recent> recent = new ArrayList<>();
    private Boolean is_fav = false;
    private int page = 1;
    private Boolean isControleShow = false;
    private String cat_id = "0";
    private long mLastKeyDownTime = 0;
    RecyclerView rv_epg;
    private Boolean isOver = false;
    private Boolean isScroll = false;
    private Boolean isLoading = false;
    EpgCustomAdapterLive adapterEpg;
    ArrayList<ItemEpg> epgArrayListFiltred = new ArrayList<>();
    private Handler handlerEpg = new Handler();
    private Runnable myRunnableEpg;
    ArrayList<ItemEpg> epgArrayList = new ArrayList<>();
    private AppDatabase db;
    private boolean softwareVideoSurfaceUsed;
    private boolean hasRenderedFirstFrame;
    private Runnable updateSeekbar;
    SurfaceView surfaceView;
    int PlayerType = 0;

    /**
     * Flattens favourites to their stream ids for the adapter and GetLive; null or empty input
     * gives an empty array.
     */
    public static String[] extractIds(ArrayList<Favorite> list) {
        if (list == null || list.isEmpty()) {
            return new String[0];
        }
        String[] ids = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            ids[i] = list.get(i).getIdObject();
        }
        return ids;
    }

    /**
     * Same flattening for recent entries, passed to GetLive alongside the favourite ids.
     */
    public static String[] extractIdsRecent(ArrayList<Recent> recentList) {
        if (recentList == null || recentList.isEmpty()) {
            return new String[0];
        }

        String[] ids = new String[recentList.size()];
        for (int i = 0; i < recentList.size(); i++) {
            ids[i] = recentList.get(i).getIdObject();
        }
        return ids;
    }

    private void loadCategoryChannels(String categoryId) {
        loadChannels(categoryId, false);
    }
    private void loadChannels(String categoryId, boolean setMediaAfterChannels) {
        // Each call takes a new generation number and cancels the running GetLive, so a slower
        // result for an earlier category is discarded by isCurrentChannelLoad. isLoading blocks
        // channel clicks until the result is in.
        int requestId = ++channelLoadGeneration;
        if (loadLive != null) loadLive.cancel();
        isLoading = true;

        if (pb_drawer_channels != null) {
            pb_drawer_channels.setVisibility(View.VISIBLE);
        }

        // For the favourites and recent pseudo-categories both lists are re-read from the database
        // first, because favourite toggles and recent inserts are written in the background; a
        // database error is logged and the load goes on with empty lists.
        if ("0".equals(categoryId) || "-1".equals(categoryId)) {
            AsyncTask.execute(() -> {
                ArrayList<Favorite> loadedFavorites = new ArrayList<>();
                ArrayList<Recent> loadedRecent = new ArrayList<>();
                try {
                    loadedFavorites.addAll(db.favoriteDao().getAllFavorites());
                    loadedRecent.addAll(db.recentDao().getAllRecents("live"));
                } catch (Exception e) {
                    Log.e("PlayerLiveActivity", "Unable to load channel history", e);
                }
                runOnUiThread(() -> {
                    if (!isCurrentChannelLoad(requestId)) return;
                    favorite.clear();
                    favorite.addAll(loadedFavorites);
                    recent.clear();
                    recent.addAll(loadedRecent);
                    executeGetLive(categoryId, requestId, setMediaAfterChannels);
                });
            });
        } else {
            // Keep stored favorites/history untouched while showing a provider category.
            executeGetLive(categoryId, requestId, setMediaAfterChannels);
        }
    }

    /**
     * Starts GetLive with the current favourite and recent stream ids. On success the list is
     * shown, playback may start, and focus returns to the selected channel if the drawer holds
     * focus; on failure only the spinner and isLoading are reset.
     */
    private void executeGetLive(String categoryId, int requestId, boolean setMediaAfterChannels) {
        if (!isCurrentChannelLoad(requestId)) return;
        loadLive = new GetLive(this, 1, categoryId, extractIds(favorite), extractIdsRecent(recent), new GetLiveListener() {
            @Override
            public void onStart() {
                if (!isCurrentChannelLoad(requestId)) return;
                if (pb_drawer_channels != null) {
                    pb_drawer_channels.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onEnd(String success, ArrayList<ItemLive> itemLive) {
                if (!isCurrentChannelLoad(requestId)) return;
                if ("1".equals(success) && itemLive != null) {
                    displayCategoryChannels(itemLive, categoryId);
                    if (setMediaAfterChannels) setMediaSource();
                    if (isOpenList && (rv_cat.hasFocus() || rv.hasFocus())) {
                        focusSelectedChannel();
                    }
                } else {
                    if (pb_drawer_channels != null) pb_drawer_channels.setVisibility(View.GONE);
                    isLoading = false;
                }
            }
        });
        loadLive.execute();
    }

    /**
     * Replaces arrayListLive in place. The playing channel is found again by stream id only when
     * this is the category it was played from; Callback.playPosLive then moves to its new index.
     * Otherwise playPos stays -1 and the list scrolls to the top.
     */
    private void displayCategoryChannels(ArrayList<ItemLive> listLive, String categoryId) {
        if (pb_drawer_channels != null) {
            pb_drawer_channels.setVisibility(View.GONE);
        }

        ArrayList<ItemLive> nextChannels = listLive != null ? listLive : new ArrayList<>();
        arrayListLive.clear();
        arrayListLive.addAll(nextChannels);

        int playPos = -1;
        if (categoryId.equals(Callback.catId) && playingStreamId != null) {
            for (int i = 0; i < arrayListLive.size(); i++) {
                if (playingStreamId.equals(arrayListLive.get(i).getStreamID())) {
                    playPos = i;
                    Callback.playPosLive = playPos;
                    break;
                }
            }
        }

        if (adapter != null) {
            adapter.setListFavorite(extractIds(favorite));
            adapter.syncList(playPos);
            rv.scrollToPosition(Math.max(0, playPos));
        } else {
            setAdapterToListview();
        }

        if (tv_drawer_channel_count != null) {
            tv_drawer_channel_count.setText(String.valueOf(arrayListLive.size()));
        }
        isLoading = false;
    }
    private void loadInitialData() {
        loadChannels(cat_id, true);
    }

    /**
     * The first call builds the layout manager and the adapter over arrayListLive; later calls
     * only resync the adapter, highlighting Callback.playPosLive when the drawer shows the playing
     * category and no row otherwise.
     */
    public void setAdapterToListview() {
        if (adapter == null) {
            PlayerDrawerLayoutManager layoutManager = new PlayerDrawerLayoutManager(this);
            rv.setLayoutManager(layoutManager);
            rv.setHasFixedSize(true);
            rv.setItemViewCacheSize(20);
            adapter = new AdapterLivePlayer(this, arrayListLive, extractIds(favorite), rv, new AdapterLivePlayer.RecyclerItemClickListener() {
                @Override
                public void onClickListener(final ItemLive channel, int position) {
                    // Clicks are ignored while a category load is running, because arrayListLive
                    // is about to be replaced.
                    if (isLoading) return;

                    // Maps the clicked item back to its index in arrayListLive, falling back to
                    // the adapter position when the item is not found.
                    int realPosition = channel != null && arrayListLive != null ? arrayListLive.indexOf(channel) : position;
                    if (realPosition == -1) realPosition = position;

                    // Clicking the row that is already playing, in its own category, only closes
                    // the drawer instead of restarting the stream.
                    if (position == adapter.getSelectedRow() && cat_id.equals(Callback.catId)) {
                        closeChannelList();
                    } else {
                        Callback.playPosLive = realPosition;
                        PlayerType = 0;
                        setMediaSource();
                    }
                }

                @Override
                public void onFocused(int position) {
                    rv.scrollToPosition(position);
                }

                @Override
                public void page(int position, int orin) {
                    nextpage(position, orin);
                }

                @Override
                public void setFocus(int position) {
                    focusSelectedCategory();
                }

                @Override
                public void onClickListenerPopup(ItemLive channel, int position, int type) {
                    // Popup action 0 toggles the favourite state of that row's channel like the
                    // player's favourite button, but leaves the player's icon unchanged.
                    if (type == 0) {
                        if (position < arrayListLive.size()) {
                            boolean isFav = false;
                            int favPos = -1;
                            for (int i = 0; i < favorite.size(); i++) {
                                if (favorite.get(i).getIdObject().equals(arrayListLive.get(position).getStreamID())) {
                                    isFav = true;
                                    favPos = i;
                                    break;
                                }
                            }
                            String streamId = arrayListLive.get(position).getStreamID();
                            if (isFav) {
                                favorite.remove(favPos);
                                adapter.setListFavorite(extractIds(favorite));
                                adapter.notifyDataSetChanged();
                                AsyncTask.execute(() -> db.favoriteDao().deleteByIdObject(streamId));
                                FavoriteUiHelper.show(PlayerLiveActivity.this, false, channel == null ? arrayListLive.get(position).getName() : channel.getName());
                            } else {
                                Favorite fav = new Favorite(streamId);
                                favorite.add(fav);
                                adapter.setListFavorite(extractIds(favorite));
                                adapter.notifyDataSetChanged();
                                AsyncTask.execute(() -> db.favoriteDao().insert(fav));
                                FavoriteUiHelper.show(PlayerLiveActivity.this, true, channel == null ? arrayListLive.get(position).getName() : channel.getName());
                            }
                        }
                    }
                }
            });
            rv.setHasFixedSize(true);
            rv.setAdapter(adapter);
        } else {
            int playPos = Callback.catId.equals(cat_id) ? Callback.playPosLive : -1;
            adapter.syncList(playPos);
            if (playPos >= 0 && playPos < arrayListLive.size()) {
                rv.scrollToPosition(playPos);
            }
        }
        if (tv_drawer_channel_count != null) {
            tv_drawer_channel_count.setText(String.valueOf(arrayListLive.size()));
        }
    }

    private void focusSelectedCategory() {
        // A laid-out category row takes focus at once. Otherwise the list scrolls to it and focus
        // is requested before the next draw, unless the drawer has closed, the category changed,
        // or focus moved within the channel list meanwhile.
        int targetPosition = cat_index;
        RecyclerView.ViewHolder holder = rv_cat.findViewHolderForAdapterPosition(targetPosition);
        if (holder != null) {
            holder.itemView.requestFocus();
            return;
        }

        View oldFocus = rv.findFocus();
        rv_cat.scrollToPosition(targetPosition);
        OneShotPreDrawListener.add(rv_cat, () -> {
            if (!isOpenList || cat_index != targetPosition || rv.findFocus() != oldFocus) return;
            RecyclerView.ViewHolder targetHolder = rv_cat.findViewHolderForAdapterPosition(targetPosition);
            if (targetHolder != null) targetHolder.itemView.requestFocus();
        });
    }

    /**
     * Paging callback from the adapter; it only scrolls the channel list to the given position.
     */
    public void nextpage(int position, int orin) {
        rv.scrollToPosition(position);
    }


    /**
     * A null item gives an empty URL, which setMediaSource then compares like any other.
     */
    private String getChannelUrl(ItemLive item) {
        if (item == null) {
            return "";
        }
        // A non-empty stream_url on the item wins. Otherwise the URL is the saved server URL
        // followed by user name, password and stream id joined by "/" plus the output format;
        // non-XUI accounts get "live/" after the server URL, e.g. stream 42 with format ts ends in
        // "live/user/pass/42.ts".
        if (Boolean.TRUE.equals(sharedPref.getIsXuiUser())) {
            if (!item.getStream_url().isEmpty())
                return item.getStream_url();

            return sharedPref.
                    getServerURL() +
                    sharedPref.getUserName() + "/" +
                    sharedPref.getPassword() + "/" +
                    item.getStreamID() +
                    getExtensionLive();
        }

        if (!item.getStream_url().isEmpty())
            return item.getStream_url();

        return sharedPref.
                getServerURL() +
                "live/" +
                sharedPref.getUserName() +
                "/" +
                sharedPref.getPassword() +
                "/" +
                item.getStreamID() +
                getExtensionLive();
    }

    /**
     * Entry point for every channel change and reload; it first cancels any deferred load, pending
     * zap and retry. Example: the same URL loaded at 10,000 ms and asked for again at 10,600 ms is
     * posted for 900 ms later, while a different URL, or the same one after 1500 ms, loads at
     * once. Out-of-range positions or a logged-out user do nothing.
     */
    private void setMediaSource() {
        mediaLoadHandler.removeCallbacks(pendingMediaLoadRunnable);
        zapHandler.removeCallbacks(zapRunnable);
        retryHandler.removeCallbacksAndMessages(null);
        if (!arrayListLive.isEmpty() && sharedPref.isLogged() && Callback.playPosLive >= 0 && Callback.playPosLive < arrayListLive.size()) {
            String url = getChannelUrl(arrayListLive.get(Callback.playPosLive));
            long now = SystemClock.elapsedRealtime();
            // Reloading the same URL within the minimum delay is postponed until the delay has passed.
            long elapsedSinceLastLoad = now - lastMediaLoadTimeMs;
            if (url.equals(lastMediaUrl) && elapsedSinceLastLoad < MIN_LOAD_DELAY_MS) {
                mediaLoadHandler.postDelayed(pendingMediaLoadRunnable, MIN_LOAD_DELAY_MS - elapsedSinceLastLoad);
                return;
            }
            setMediaSourceInternal();
        }
    }

    private void resetSoftwareVideoSurface() {
        // Only acts when an ffmpeg decoder has been used since the last reset and the video
        // surface is an available TextureView.
        if (!softwareVideoSurfaceUsed || playerView == null || !(playerView.getVideoSurfaceView() instanceof TextureView)) return;
        TextureView textureView = (TextureView) playerView.getVideoSurfaceView();
        if (!textureView.isAvailable()) return;
        // Recreate the texture view after a software (ffmpeg) video decoder has rendered into it.
        exoPlayer.clearVideoTextureView(textureView);
        // The view goes back at the same index with the same layout parameters, so the layout is
        // unchanged, and the player is attached to it again.
        ViewGroup parent = (ViewGroup) textureView.getParent();
        int index = parent.indexOfChild(textureView);
        ViewGroup.LayoutParams params = textureView.getLayoutParams();
        parent.removeView(textureView);
        parent.addView(textureView, index, params);
        exoPlayer.setVideoTextureView(textureView);
        softwareVideoSurfaceUsed = false;
    }

    private void setMediaSourceInternal() {
        // The guards are checked again because this also runs from the deferred handler, possibly
        // after the activity began finishing.
        if (isFinishing() || isDestroyed() || arrayListLive.isEmpty() || !sharedPref.isLogged() || Callback.playPosLive < 0 || Callback.playPosLive >= arrayListLive.size())
            return;

        // Per-stream state starts over: no frame rendered, no playing indicator, and empty track
        // lists, which hides the audio and subtitle buttons.
        hasRenderedFirstFrame = false;
        if (adapter != null) adapter.setPlaybackActive(false);
        updateTracksList(Tracks.EMPTY);
        retryHandler.removeCallbacksAndMessages(null);
        mediaLoadHandler.removeCallbacks(pendingMediaLoadRunnable);
        // Stops the EPG progress ticker and, through the new generation number and cancel, any
        // earlier EPG request, then clears EPG data and views so the previous channel's programme
        // never appears for the new one.
        if (handlerEpg != null) handlerEpg.removeCallbacksAndMessages(null);
        if (myRunnableEpg != null && handlerEpg != null) {
            handlerEpg.removeCallbacks(myRunnableEpg);
            myRunnableEpg = null;
        }
        int requestId = ++epgLoadGeneration;
        if (loadEpg != null) loadEpg.cancel();
        liveEpgSection.setVisibility(View.GONE);
        epg_lin.setVisibility(View.GONE);
        tv_zap_epg.setVisibility(View.GONE);
        epgArrayList.clear();
        epgArrayListFiltred.clear();
        adapterEpg.notifyDataSetChanged();
        if (btnTryAgain.getVisibility() == View.VISIBLE) {
            btnTryAgain.setVisibility(View.GONE);
        }
        if (ll_retry_container != null) ll_retry_container.setVisibility(View.GONE);
        ItemLive itemLive = arrayListLive.get(Callback.playPosLive);
        tv_player_title.setText(itemLive.getName());
        String cat = getCategoryName(cat_id);
        if (tv_player_category != null) tv_player_category.setText(cat);
        if (morelist != null) morelist.setText(cat);
        if (tv_player_date != null) {
            try {
                // Header date as weekday, day and abbreviated month in the device locale; a
                // formatting failure leaves the previous text.
                SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM", Locale.getDefault());
                tv_player_date.setText(sdf.format(new Date()));
                tv_player_date.setVisibility(View.VISIBLE);
            } catch (Exception ignored) {}
        }
        if (logo_channel != null) {
            String streamIcon = itemLive.getStreamIcon();
            if (streamIcon == null || streamIcon.trim().isEmpty()) {
                logo_channel.setImageResource(R.drawable.logo);
            } else {
                try {
                    // The logo is scaled to fit 100×100; the app logo shows while loading, on
                    // error, or when the item has no icon.
                    Picasso.get()
                            .load(streamIcon)
                            .resize(100, 100)
                            .centerInside()
                            .placeholder(R.drawable.logo)
                            .error(R.drawable.logo)
                            .into(logo_channel);
                } catch (Exception e) {
                    logo_channel.setImageResource(R.drawable.logo);
                }
            }
        }
        if (number != null) {
            // Channel numbers shown in the UI are 1-based.
            number.setText(formatNumber(Callback.playPosLive + 1));
        }

        boolean isFav = false;
        for (int i = 0; i < favorite.size(); i++) {
            if (favorite.get(i).getIdObject().equals(itemLive.getStreamID())) {
                isFav = true;
                break;
            }
        }

        executorService.execute(() -> {
            try {
                // Recents of type "live" are capped: with ten or more rows the oldest is deleted
                // before the new row goes in.
                int recentCount = db.recentDao().getRecentCount("live");
                if (recentCount >= 10) {
                    Recent oldestRecent = db.recentDao().getOldestRecent("live");
                    if (oldestRecent != null) {
                        db.recentDao().delete(oldestRecent);
                    }
                }
                Recent newRecent = new Recent(itemLive.getStreamID(), "live");
                db.recentDao().insert(newRecent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

        iv_player_fav.setImageResource(isFav ? R.drawable.ic_favorite : R.drawable.ic_favorite_border);
        String url = getChannelUrl(itemLive);
        // Recorded before the load so the throttle in setMediaSource and the EPG check in
        // showChannelZapHud refer to this stream.
        lastMediaUrl = url;
        lastMediaLoadTimeMs = SystemClock.elapsedRealtime();
        if (pb_player != null) {
            pb_player.setVisibility(View.VISIBLE);
        }

        // The old stream stops before the surface is recreated; the new item then replaces it with
        // its position reset, and playback starts once ready.
        exoPlayer.stop();
        resetSoftwareVideoSurface();
        exoPlayer.setMediaItem(LivePlaybackConfig.createMediaItem(Uri.parse(url)), true);
        exoPlayer.prepare();
        exoPlayer.setPlayWhenReady(true);
        // Records the category and stream id of what is now playing; displayCategoryChannels uses
        // both to find the channel again after a list reload.
        Callback.catId = cat_id;
        playingStreamId = itemLive.getStreamID();
        if (adapter != null) {
            adapter.select(Callback.playPosLive);
            int activePosition = adapter.getSelectedRow();
            if (isOpenList && activePosition != -1) rv.scrollToPosition(activePosition);
        }
        iv_play.setImageResource(R.drawable.ic_pause);

        executorService.execute(() -> {
            try {
                dbHelper.addToRecLive(itemLive);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        loadEpg = new LoadEpg(this, new EpgListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onEnd(String success, ArrayList<ItemEpg> arrayListEpg) {
                // Drops results for an earlier channel or arriving after the activity began
                // finishing.
                if (requestId != epgLoadGeneration || isFinishing() || isDestroyed()) {
                    return;
                }
                if ("1".equals(success)) {
                    if (arrayListEpg != null && !arrayListEpg.isEmpty()) {
                        epgArrayList.addAll(arrayListEpg);
                        // epgArrayList was emptied when this load began, so the index found in it
                        // also indexes arrayListEpg. With no entry flagged as now playing nothing
                        // is shown; otherwise the current programme and, if there is one, the next
                        // fill the strip.
                        int position = findCurrentProgramPosition();
                        if (position < 0) return;
                        epgArrayListFiltred.add(arrayListEpg.get(position));
                        if (position + 1 < arrayListEpg.size()) {
                            epgArrayListFiltred.add(arrayListEpg.get(position + 1));
                        }
                        adapterEpg.notifyDataSetChanged();
                        liveEpgSection.setVisibility(View.VISIBLE);
                    }
                }
            }
        }, helper.getAPIRequestID("get_simple_data_table", "stream_id", itemLive.getStreamID(), sharedPref.getUserName(), sharedPref.getPassword()));
        loadEpg.execute();

    }

    public static String formatNumber(int number) {
        // Always pad to 3 digits (e.g., 1 -> 001, 12 -> 012)
        if (number > 999) {
            return String.valueOf(number); // Handle case where number exceeds 3 digits
        }
        return String.format(Locale.US, "%03d", number);
    }

    /**
     * Returns the index of the first entry whose now-playing flag parses to 1, or -1 when none
     * does.
     */
    private int findCurrentProgramPosition() {
        for (int i = 0; i < epgArrayList.size(); i++) {
            try {
                if (Integer.parseInt(epgArrayList.get(i).getNowPlaying()) == 1) {
                    return i;
                }
            } catch (Exception e) {
                // Skip entries with a malformed now-playing flag.
            }
        }
        return -1;
    }

    private String getExtensionLive() {
        return "." + sharedPref.getOutputFormat();
    }

    long lastTouch = System.currentTimeMillis();
    public int scaleType = 3;

    /**
     * Percentage of the programme elapsed, e.g. start 0, end 3,600,000 ms and now 900,000 ms give
     * 25. Past 100 the programme is over, so entries flagged as now playing are searched and
     * passed to epgView again; a zero or negative duration changes nothing.
     */
    private void updateProgress(Long start, Long end) {
        long currentTime = System.currentTimeMillis();
        long duration = end - start;
        long elapsed = currentTime - start;

        if (duration > 0) {
            int progress = (int) (((elapsed * 100) / duration));
            if (progress <= 100) {
                progress_title.setProgress(progress);
            } else {
                for (int i = 0; i < epgArrayList.size(); i++) {
                    try {
                        if (Integer.parseInt(epgArrayList.get(i).getNowPlaying()) == 1) {
                            epg_lin.setVisibility(View.VISIBLE);
                            epgView(Long.parseLong(epgArrayList.get(i).getStartTimestamp()) * 1000L,
                                    Long.parseLong(epgArrayList.get(i).getStopTimestamp()) * 1000L, i);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    /**
     * Shows the decoded title with start and end as HH:mm and stores the bounds; the caller passes
     * seconds multiplied by 1000. A one-second ticker starts only when none exists, so later calls
     * just change the bounds it reads.
     */
    private void epgView(Long start, Long end, int pos) {
        DateFormat df = new SimpleDateFormat("HH:mm", Locale.US);
        String startTime = df.format(start);
        String stopTime = df.format(end);
        String txt = ApplicationUtil.decodeBase64(epgArrayList.get(pos).getTitle()) + " " + startTime + " - " + stopTime;
        epg_title.setText(txt);
        startGlobal = start;
        endGlobal = end;
        if (myRunnableEpg == null) {
            myRunnableEpg = new Runnable() {
                @Override
                public void run() {
                    updateProgress(startGlobal, endGlobal);
                    handlerEpg.postDelayed(this, 1000);
                }
            };
            handlerEpg.postDelayed(myRunnableEpg, 1000);
        }
    }

    /**
     * true attaches the activity's bandwidth meter as transfer listener; false builds the same
     * chain without it.
     */
    private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
        return buildDataSourceFactory(useBandwidthMeter ? bandwidthMeter : null);
    }

    public DataSource.Factory buildDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        return new DefaultDataSourceFactory(this, bandwidthMeter, buildHttpDataSourceFactory(bandwidthMeter));
    }

    /**
     * Stream requests use the app's user agent, 15-second connect and read timeouts, redirects
     * between http and https, and keep POST on 302 redirects.
     */
    public HttpDataSource.Factory buildHttpDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        return new DefaultHttpDataSource.Factory()
                .setUserAgent(ApplicationUtil.getDefaultUserAgent())
                .setTransferListener(bandwidthMeter)
                .setConnectTimeoutMs(15000)
                .setReadTimeoutMs(15000)
                .setAllowCrossProtocolRedirects(true)
                .setKeepPostFor302Redirects(true);
    }

    /**
     * Cycles through the five modes and wraps, e.g. from the initial 3 (fill) to 4 (zoom) and then
     * back to 0 (fit), then flashes the new mode's label.
     */
    private void setResize() {
        if (scaleType < resizeArray.length - 1) scaleType++;
        else scaleType = 0;
        playerView.setResizeMode(resizeArray[scaleType]);
        showAspectRatioHud(getString(resizeArrayString[scaleType]));
    }

    private void showAspectRatioHud(String modeName) {
        if (hud_aspect_ratio == null || tv_aspect_ratio_hud == null) return;
        tv_aspect_ratio_hud.setText(modeName);
        hud_aspect_ratio.setVisibility(View.VISIBLE);
        hud_aspect_ratio.setAlpha(1f);
        // A new label cancels the pending fade, so the HUD stays 1800 ms after the last change and
        // then fades over 250 ms before being hidden.
        if (hideAspectRatioRunnable != null) handler.removeCallbacks(hideAspectRatioRunnable);
        hideAspectRatioRunnable = () -> ViewCompat.animate(hud_aspect_ratio).alpha(0f).setDuration(250).setListener(
                new ViewPropertyAnimatorListener() {
                    @Override
                    public void onAnimationStart(View view) {}
                    @Override
                    public void onAnimationEnd(View view) {
                        hud_aspect_ratio.setVisibility(View.GONE);
                    }
                    @Override
                    public void onAnimationCancel(View view) {}
                });
        handler.postDelayed(hideAspectRatioRunnable, 1800);
    }

    public void showChannelZapHud() {
        // Shows number, name, category and logo for Callback.playPosLive without loading it;
        // during D-pad zapping this runs before the 400 ms debounced load.
        if (isFinishing() || arrayListLive == null || arrayListLive.isEmpty() || Callback.playPosLive < 0 || Callback.playPosLive >= arrayListLive.size()) return;
        if (channel_zap_hud == null) {
            channel_zap_hud = findViewById(R.id.channel_zap_hud);
        }
        if (channel_zap_hud == null) return;
        ItemLive currentItem = arrayListLive.get(Callback.playPosLive);
        if (tv_zap_number != null) tv_zap_number.setText(formatNumber(Callback.playPosLive + 1));
        if (tv_zap_title != null) tv_zap_title.setText(currentItem.getName());
        if (tv_zap_category != null) tv_zap_category.setText(getCategoryName(cat_id));
        if (iv_zap_logo != null) {
            String streamIcon = currentItem.getStreamIcon();
            if (streamIcon == null || streamIcon.trim().isEmpty()) {
                iv_zap_logo.setImageResource(R.drawable.logo);
            } else {
                try {
                    Picasso.get()
                            .load(streamIcon)
                            .resize(100, 100)
                            .centerInside()
                            .placeholder(R.drawable.logo)
                            .error(R.drawable.logo)
                            .into(iv_zap_logo);
                } catch (Exception e) {
                    iv_zap_logo.setImageResource(R.drawable.logo);
                }
            }
        }
        if (tv_zap_epg != null) {

            // The programme title shows only when this channel's URL is the one last loaded,
            // because epgArrayListFiltred belongs to that stream; while zapping ahead of the load
            // it is hidden.
            if (!epgArrayListFiltred.isEmpty() && lastMediaUrl.equals(getChannelUrl(currentItem))) {
                String epgTitle = ApplicationUtil.decodeBase64(epgArrayListFiltred.get(0).getTitle());
                tv_zap_epg.setText(epgTitle);
                tv_zap_epg.setVisibility(View.VISIBLE);
            } else {
                tv_zap_epg.setVisibility(View.GONE);
            }
        }
        channel_zap_hud.setVisibility(View.VISIBLE);
        channel_zap_hud.setAlpha(1f);
        if (hideZapRunnable != null) handler.removeCallbacks(hideZapRunnable);
        hideZapRunnable = () -> ViewCompat.animate(channel_zap_hud).alpha(0f).setDuration(350).setListener(
                new ViewPropertyAnimatorListener() {
                    @Override
                    public void onAnimationStart(View view) {}
                    @Override
                    public void onAnimationEnd(View view) {
                        channel_zap_hud.setVisibility(View.GONE);
                    }
                    @Override
                    public void onAnimationCancel(View view) {}
                });
        // Stays 3500 ms after the last update, then fades over 350 ms and is hidden.
        handler.postDelayed(hideZapRunnable, 3500);
    }

    private void handleChannelDigit(int digit) {
        // A fifth digit starts a new number. Each digit restarts a 1500 ms timer; when it fires
        // the number is read as a 1-based channel, so digits 1 and 2 select position 11. Zero or a
        // number past the list shows "Channel not found", and either way the digits and label are
        // cleared.
        if (dialedDigits.length() >= 4) dialedDigits.setLength(0);
        dialedDigits.append(digit);
        if (tv_direct_channel_num != null) {
            tv_direct_channel_num.setText(String.format("CH %s", dialedDigits.toString()));
            tv_direct_channel_num.setVisibility(View.VISIBLE);
        }
        if (commitDialRunnable != null) {
            handler.removeCallbacks(commitDialRunnable);
        }
        commitDialRunnable = () -> {
            try {
                int targetPos = Integer.parseInt(dialedDigits.toString()) - 1;
                if (targetPos >= 0 && targetPos < arrayListLive.size()) {
                    Callback.playPosLive = targetPos;
                    setMediaSource();
                    showChannelZapHud();
                } else {
                    Toast.makeText(PlayerLiveActivity.this, "Channel not found", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception ignored) {}
            dialedDigits.setLength(0);
            if (tv_direct_channel_num != null) {
                tv_direct_channel_num.setVisibility(View.GONE);
            }
        };
        handler.postDelayed(commitDialRunnable, 1500);
    }

    public boolean isOpenList = false;

    /**
     * Toggles the drawer. Opening hides the controls, shows container, scrim and panel, and slides
     * the panel in from -100 px with alpha 0 over 220 ms while focus goes to the playing channel's
     * row.
     */
    private void playerList() {
        if (isOpenList) {
            closeChannelList();
        } else {
            isOpenList = true;
            setUseController(false);
            if (ll_drawer_container != null) ll_drawer_container.setVisibility(View.VISIBLE);
            if (view_drawer_scrim != null) view_drawer_scrim.setVisibility(View.VISIBLE);
            rl_data.setVisibility(View.VISIBLE);
            rl_data.setTranslationX(-100f);
            rl_data.setAlpha(0f);
            rv.requestFocus();
            runOnUiThread(() -> {
                ViewCompat.animate(rl_data)
                        .alpha(1f)
                        .translationX(0f)
                        .setDuration(220)
                        .setListener(new ViewPropertyAnimatorListener() {
                            @Override public void onAnimationStart(View v) {}
                            @Override public void onAnimationEnd(View v) {}
                            @Override public void onAnimationCancel(View v) {}
                        });
                focusSelectedChannel();
            });
        }
    }

    private void focusSelectedChannel() {
        // Nothing is focused while the drawer is closed, a load is running or the list is empty;
        // with no selected row the first row is used.
        if (!isOpenList || isLoading || adapter == null || adapter.getItemCount() == 0) return;
        int targetPosition = Math.max(0, adapter.getSelectedRow());
        RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(targetPosition);
        if (holder != null && holder.itemView.requestFocus()) return;

        // If the row is not laid out yet, focus is requested before the next draw, but only while
        // the same channel load is current and the user has not moved focus outside the channel
        // list.
        int requestId = channelLoadGeneration;
        View oldFocus = getCurrentFocus();
        rv.scrollToPosition(targetPosition);
        OneShotPreDrawListener.add(rv, () -> {
            if (!isOpenList || !isCurrentChannelLoad(requestId)) return;
            if (getCurrentFocus() != oldFocus && !rv.hasFocus()) return;
            RecyclerView.ViewHolder selectedHolder = rv.findViewHolderForAdapterPosition(targetPosition);
            if (selectedHolder != null) selectedHolder.itemView.requestFocus();
        });
    }

    /**
     * True only for the newest channel load while the activity is alive; onDestroy bumps the
     * counter so late callbacks stop here.
     */
    private boolean isCurrentChannelLoad(int requestId) {
        return requestId == channelLoadGeneration && !isFinishing() && !isDestroyed();
    }
    @Override
    public int setLayoutResourceId() {
        return R.layout.activity_player_live;
    }

    @Override
    public int setAppCompat() {
        return AppCompat.COMPAT();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen pauses playback but keeps the stream prepared.
        if (exoPlayer != null && exoPlayer.getPlayWhenReady())
            exoPlayer.setPlayWhenReady(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (exoPlayer != null && exoPlayer.getPlayWhenReady())
            exoPlayer.setPlayWhenReady(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming requests playback whatever the play state was before the pause.
        if (exoPlayer != null)
            exoPlayer.setPlayWhenReady(true);
    }

    private String playingStreamId = null;
    private int channelLoadGeneration = 0;

    @Override
    public void onDestroy() {
        // Bumped before anything else so callbacks from a running channel load stop at
        // isCurrentChannelLoad.
        channelLoadGeneration++;
        super.onDestroy();
        // Pending retries, deferred loads, zaps and EPG ticks are removed before the player is
        // released, so none of them runs against it afterwards.
        retryHandler.removeCallbacksAndMessages(null);
        mediaLoadHandler.removeCallbacksAndMessages(null);
        zapHandler.removeCallbacksAndMessages(null);
        if (handlerEpg != null) handlerEpg.removeCallbacksAndMessages(null);
        
        try {
            if (playerView != null) {
                playerView.setPlayer(null);
            }
        } catch (Exception ignored) {
        }

        if (loadLive != null) loadLive.cancel();
        if (loadEpg != null) loadEpg.cancel();
        if (loadCategory != null) loadCategory.cancel();

        if (networkUsageMonitor != null) {
            networkUsageMonitor.onDestroy();
        }
        if (executorService != null) {
            executorService.shutdown();
        }

        if (exoPlayer != null) {
            exoPlayer.setPlayWhenReady(false);
            exoPlayer.stop();
            exoPlayer.clearMediaItems();
            exoPlayer.release();
            exoPlayer = null;
        }
        
        if (arrayListLive != null) {
            // The shared static channel list is emptied last.
            arrayListLive.clear();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Digits go to direct entry only while neither the drawer nor the controls are shown, and
        // Left then opens the drawer. Up and Down zap with wrap-around, e.g. with 50 channels Down
        // at position 0 goes to 49 and Up at 49 goes to 0; the HUD updates at once and the stream
        // loads after the 400 ms debounce.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                onBackPressed();
                return true;
            }
            int digit;
            if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
                digit = keyCode - KeyEvent.KEYCODE_0;
            } else if (keyCode >= KeyEvent.KEYCODE_NUMPAD_0 && keyCode <= KeyEvent.KEYCODE_NUMPAD_9) {
                digit = keyCode - KeyEvent.KEYCODE_NUMPAD_0;
            } else {
                digit = -1;
            }
            if (digit != -1 && !isOpenList && !isControleShow) {
                handleChannelDigit(digit);
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                if (isOpenList) return super.onKeyDown(keyCode, event);
                if (!isControleShow) {
                    setUseController(true);
                    return true;
                }
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && !isOpenList && !isControleShow) {
                playerList();
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                // Zap to the previous channel, wrapping to the last one.
                if (!isOpenList && !isControleShow && arrayListLive != null && !arrayListLive.isEmpty()) {
                    if (Callback.playPosLive > 0) Callback.playPosLive--;
                    else Callback.playPosLive = arrayListLive.size() - 1;
                    showChannelZapHud();
                    scheduleZapMediaSource();
                    return true;
                }
                // With the drawer or controls open and the channel list itself focused, the key is
                // reported as not handled.
                if (rv != null && rv.isFocused()) return false;
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                // Zap to the next channel, wrapping to the first one.
                if (!isOpenList && !isControleShow && arrayListLive != null && !arrayListLive.isEmpty()) {
                    if (Callback.playPosLive < arrayListLive.size() - 1) Callback.playPosLive++;
                    else Callback.playPosLive = 0;
                    showChannelZapHud();
                    scheduleZapMediaSource();
                    return true;
                }
                if (rv != null && rv.isFocused()) return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Back undoes one layer at a time: it clears a focused, non-empty search field, then
        // closes the drawer, then hides the controls, and only then leaves.
        if (et_channel_search != null && et_channel_search.hasFocus() && et_channel_search.getText().length() > 0) {
            et_channel_search.setText("");
            return;
        }
        if (isOpenList) {
            closeChannelList();
        } else if (isControleShow) {
            setUseController(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Sees keys before onKeyDown. While the controls are shown any key press restarts their
        // 8-second hide timer.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            final int keyCode = event.getKeyCode();
            // The forward key moves focus from the category list to the channel list.
            if (isOpenList && rv_cat.hasFocus()) {
                // The forward direction follows the layout direction, so it is Left in
                // right-to-left layouts.
                int forwardKey = rv_cat.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL
                        ? KeyEvent.KEYCODE_DPAD_LEFT
                        : KeyEvent.KEYCODE_DPAD_RIGHT;
                if (keyCode == forwardKey) {
                    focusSelectedChannel();
                    return true;
                }
            }
            if (isOpenList || isControleShow) {
                if (isControleShow) {
                    handler.removeCallbacks(hideControllerRunnable);
                    handler.postDelayed(hideControllerRunnable, 8000);
                    // Menu key hides the controls.
                    if (keyCode == KeyEvent.KEYCODE_MENU) {
                        setUseController(false);
                        return true;
                    }
                }
            } else {
                // With neither the list nor the controls shown, OK-like and menu keys open the controls.
                if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                        || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER || keyCode == KeyEvent.KEYCODE_BUTTON_A
                        || keyCode == KeyEvent.KEYCODE_MENU) {
                    setUseController(true);
                    return true;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    private void closeChannelList() {
        // isOpenList clears at once, but the views become GONE only when the 200 ms slide-out
        // ends; the keyboard is hidden and closing the drawer shows the controls.
        isOpenList = false;
        WindowCompat.getInsetsController(getWindow(), rl_data).hide(WindowInsetsCompat.Type.ime());
        ViewCompat.animate(rl_data)
                .alpha(0f)
                .translationX(-100f)
                .setDuration(200)
                .setListener(new ViewPropertyAnimatorListener() {
                    @Override public void onAnimationStart(View v) {}
                    @Override public void onAnimationEnd(View v) {
                        rl_data.setVisibility(View.GONE);
                        if (view_drawer_scrim != null) view_drawer_scrim.setVisibility(View.GONE);
                        if (ll_drawer_container != null) ll_drawer_container.setVisibility(View.GONE);
                    }
                    @Override public void onAnimationCancel(View v) {}
                });
        setUseController(true);
    }

    public void setUseController(boolean show) {
        // Showing focuses the channel-list button and schedules hiding after 8 seconds; hiding
        // cancels that timer.
        isControleShow = show;
        if (show) {
            controller.setVisibility(View.VISIBLE);
            controller.setAlpha(1f);
            if (ll_channels_list != null) ll_channels_list.requestFocus();
            handler.removeCallbacks(hideControllerRunnable);
            handler.postDelayed(hideControllerRunnable, 8000);
        } else {
            handler.removeCallbacks(hideControllerRunnable);
            controller.setVisibility(View.GONE);
        }
    }

    private Runnable hideControllerRunnable;

    @SuppressLint("ClickableViewAccessibility")
    private void setupAutoHideController() {
        // Hides the controls directly, setting both visibility and the flag that setUseController
        // would set.
        hideControllerRunnable = () -> {
            controller.setVisibility(View.GONE);
            isControleShow = false;
        };

        // Single taps cycle: close the drawer when open, otherwise show or hide the controls.
        GestureDetector gestureDetector = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (isOpenList) {
                    playerList();
                } else if (!isControleShow) {
                    setUseController(true);
                } else {
                    setUseController(false);
                }
                return true;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }
        });

        // Touches on the video go both to the tap detector and to the player view's own
        // onTouchEvent.
        playerView.setOnTouchListener((v, event) -> {
            gestureDetector.onTouchEvent(event);
            playerView.onTouchEvent(event);
            return true;
        });

        controller.setOnTouchListener((v, event) -> {
            gestureDetector.onTouchEvent(event);
            return true;
        });

        // Moving focus between control buttons counts as interaction and restarts the 8-second
        // hide timer.
        View.OnFocusChangeListener keepInteractionListener = (v, hasFocus) -> {
            if (hasFocus && isControleShow) {
                handler.removeCallbacks(hideControllerRunnable);
                handler.postDelayed(hideControllerRunnable, 8000);
            }
        };
        iv_play.setOnFocusChangeListener(keepInteractionListener);
        findViewById(R.id.ll_aspect_ratio).setOnFocusChangeListener(keepInteractionListener);
        findViewById(R.id.ll_channels_list).setOnFocusChangeListener(keepInteractionListener);
        findViewById(R.id.iv_player_fav).setOnFocusChangeListener(keepInteractionListener);
        if (ll_audio_track != null) ll_audio_track.setOnFocusChangeListener(keepInteractionListener);
        if (ll_subtitle != null) ll_subtitle.setOnFocusChangeListener(keepInteractionListener);
        View refreshButton = findViewById(R.id.ll_refresh);
        if (refreshButton != null) refreshButton.setOnFocusChangeListener(keepInteractionListener);
    }

}
