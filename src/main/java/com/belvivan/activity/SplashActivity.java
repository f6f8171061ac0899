/*
 * Runs the launch screen: it plays a bundled intro video while a chain of checks runs (app update,
 * provider DNS, maintenance, activation and expiry), and that chain picks the next screen. The two
 * tracks meet in executeNavigation and onVideoFinished, which share isVideoFinished,
 * pendingNavigation and hasNavigated. Whichever finishes last starts the navigation, and
 * hasNavigated stops a second one. With no network and no cached login, isNoInternet makes the end
 * of the video show a retry and settings panel instead. The activity also keeps the window full
 * screen and clears the Glide disk cache when a day has passed since it was last cleared.
 */
package com.belvivan.activity;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.OptIn;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.airbnb.lottie.LottieAnimationView;
import com.belvivan.BuildConfig;
import com.belvivan.R;
import com.belvivan.Util.ActivityTransitionHelper;
import com.belvivan.Util.ApplicationUtil;
import com.belvivan.Util.DataService;
import com.belvivan.Util.SharedPref;
import com.belvivan.Util.helper.Helper;
import com.belvivan.activation.ActivationClient;
import com.belvivan.activation.ProviderDnsClient;
import com.belvivan.update.AppUpdateClient;
import com.bumptech.glide.Glide;

import okhttp3.Call;

public class SplashActivity extends AppCompatActivity {

    private static final String TAG = "SplashActivity";

    private ExoPlayer exoPlayer;


    private Call appUpdateCheck;
    private PlayerView playerView;
    private LinearLayout lin_internet;
    /**
     * Package-private so SplashAboutListener can show and hide it; may be null if the layout lacks
     * the view, hence the null checks.
     */
    ProgressBar pb;
    SharedPref sharedPref;
    /**
     * Set once the video ends, fails, is skipped or has no view, and never reset, so any
     * navigation requested after that point runs at once.
     */
    boolean isVideoFinished = false;
    /**
     * Set when there is no network and no cached login; cleared by the retry button. While it is
     * set, skipping is ignored and the end of the video shows the offline panel instead of
     * navigating.
     */
    private boolean isNoInternet = false;
    /**
     * Becomes true when a navigation action is run; after that executeNavigation ignores every
     * further request.
     */
    private boolean hasNavigated = false;
    /**
     * Holds the latest navigation requested before the video finished; a later request replaces an
     * earlier one, and onVideoFinished runs it.
     */
    private Runnable pendingNavigation = null;
    private Helper helper;

    @OptIn(markerClass = UnstableApi.class)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Keeps the display awake during the video and the network checks.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);

        setFullScreen();
        setContentView(R.layout.activity_splash);

        playerView = findViewById(R.id.video_splash);
        lin_internet = findViewById(R.id.lin_internet);
        pb = findViewById(R.id.pb_splash);
        
        ImageView splashLogo = findViewById(R.id.logo);
        if (splashLogo != null) {
            Glide.with(this)
                    .load(R.drawable.slogo)
                    .into(splashLogo);
        }

        LottieAnimationView animationView = findViewById(R.id.animationView);
        if (animationView != null) {
            animationView.setAnimation(R.raw.no_internet);
            animationView.setRepeatCount(ValueAnimator.INFINITE);
        }

        // Wire retry button
        findViewById(R.id.ll_user_add).setOnClickListener(view -> {
            isNoInternet = false;
            if (lin_internet != null) lin_internet.setVisibility(View.GONE);
            if (pb != null) pb.setVisibility(View.VISIBLE);
            // Re-check app update then proceed
            checkForAppUpdate();
        });

        // Wire settings button
        findViewById(R.id.ll_user_2).setOnClickListener(view -> openSettings(SplashActivity.this));

        // Wire tap-to-skip (tap anywhere on the video/screen)
        View.OnClickListener tapToSkip = v -> skipOrFinishVideo();
        if (playerView != null) {
            playerView.setOnClickListener(tapToSkip);
        }
        View themeBg = findViewById(R.id.theme_bg);
        if (themeBg != null) {
            themeBg.setOnClickListener(tapToSkip);
        }

        // Start playing the local intro video
        setupAndStartSplashVideo();

        // helper and sharedPref must exist before the checkForAppUpdate call at the end of this
        // method, because that path reads both.
        helper = new Helper(SplashActivity.this);
        
        sharedPref=new SharedPref(SplashActivity.this);
        Long lastImageUpdate=sharedPref.getImageUpdate();
        Long now=System.currentTimeMillis();
        // The disk cache is cleared when no time is stored or more than 86,400,000 ms (24 h) have
        // passed; for example, a stored time 90,000,000 ms ago triggers a clear and stores the
        // current time.
        if (lastImageUpdate == 0 || lastImageUpdate + (24 * 60 * 60 * 1000L) < (now)) {
            // Glide's clearDiskCache must run off the main thread, so it gets its own thread.
            new Thread(() -> {
                Glide.get(SplashActivity.this).clearDiskCache();
                sharedPref.setImageUpdate(now);
            }).start();
        }
        // Starts the network chain; it runs alongside the video, which started above.
        checkForAppUpdate();
    }

    /**
     * Hides the system bars through both the insets controller and the older system UI flags, and
     * draws into the display cutout on API 28 and up. With the swipe behavior, bars shown by a
     * swipe hide again on their own.
     */
    private void setFullScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat windowInsetsController =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (windowInsetsController != null) {
            windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
            windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        getWindow().setBackgroundDrawableResource(R.color.black);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // The system can bring the bars back while focus is elsewhere, for example behind a
            // dialog, so they are hidden again when focus returns.
            setFullScreen();
        }
    }

    // ─── Video splash ───────────────────────────────────────────────────────────

    @OptIn(markerClass = UnstableApi.class)
    private void setupAndStartSplashVideo() {
        // Without a player view there is nothing to wait for, so the video counts as finished and
        // navigation is not held back.
        if (playerView == null) {
            isVideoFinished = true;
            return;
        }
        try {
            playerView.setVisibility(View.VISIBLE);
            playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);

            exoPlayer = new ExoPlayer.Builder(this).build();
            playerView.setPlayer(exoPlayer);

            // Builds an android.resource URI that names the raw video by its resource id within
            // this package.
            Uri videoUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.splash_video);
            MediaItem mediaItem = MediaItem.fromUri(videoUri);
            exoPlayer.setMediaItem(mediaItem);
            exoPlayer.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    // Reaching the end state and a playback error both call onVideoFinished, so a
                    // broken video cannot block startup.
                    if (playbackState == Player.STATE_ENDED) {
                        onVideoFinished();
                    }
                }

                @Override
                public void onPlayerError(@NonNull PlaybackException error) {
                    Log.e(TAG, "ExoPlayer playback error", error);
                    onVideoFinished();
                }
            });
            exoPlayer.prepare();
            exoPlayer.setPlayWhenReady(true);
        } catch (Exception e) {
            Log.e(TAG, "Error initializing splash video", e);
            onVideoFinished();
        }
    }

    /**
     * Called when the user skips the intro video.
     * Stops playback and continues as if the video had finished,
     * unless it already finished or the "No Internet" UI is active.
     */
    private synchronized void skipOrFinishVideo() {
        // Returns early after the video has finished or while the offline panel is up, so a
        // repeated skip does nothing.
        if (isVideoFinished || isNoInternet) return;
        try {
            if (exoPlayer != null) {
                exoPlayer.stop();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error stopping video", e);
        }
        onVideoFinished();
    }

    /**
     * Sets the flag at once, then on the UI thread chooses one outcome: show the offline panel,
     * run the queued navigation, or show the spinner while the checks are still running. It does
     * nothing further if the activity is closing.
     */
    private synchronized void onVideoFinished() {
        isVideoFinished = true;
        if (isDestroyed() || isFinishing()) return;
        runOnUiThread(() -> {
            if (isNoInternet) {
                showNoInternetUI();
            } else if (pendingNavigation != null && !hasNavigated) {
                hasNavigated = true;
                pendingNavigation.run();
            } else if (!hasNavigated) {
                // Async tasks (isMaintenance, isLogged) still pending — show spinner
                if (pb != null) pb.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Execute navigation immediately if video is finished,
     * or store it for when the video finishes.
     */
    final synchronized void executeNavigation(Runnable navAction) {
        // Requests are dropped once a navigation has run or the activity is closing. Before the
        // video finishes, the action is only stored, replacing any earlier one.
        if (hasNavigated || isDestroyed() || isFinishing()) return;
        if (isVideoFinished) {
            hasNavigated = true;
            runOnUiThread(navAction);
        } else {
            pendingNavigation = navAction;
        }
    }

    /**
     * Posts its work to the UI thread, so it can be called from any thread.
     */
    private void showNoInternetUI() {
        runOnUiThread(() -> {
            if (pb != null) pb.setVisibility(View.GONE);
            if (lin_internet != null) {
                lin_internet.setVisibility(View.VISIBLE);
                LottieAnimationView animationView = findViewById(R.id.animationView);
                if (animationView != null) {
                    animationView.playAnimation();
                }
                // Focus the retry button for TV D-pad
                View retryBtn = findViewById(R.id.ll_user_add);
                if (retryBtn != null) {
                    // Focusing the retry button lets a remote's center key press it straight away.
                    retryBtn.requestFocus();
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_NUMPAD_ENTER:
                    // Enter or center skips the video and consumes the key only while the video is
                    // playing and no offline panel is up; otherwise the key goes to default
                    // handling.
                    if (!isVideoFinished && !isNoInternet) {
                        skipOrFinishVideo();
                        return true;
                    }
                    break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (exoPlayer != null) {
            exoPlayer.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setFullScreen();
        // The video resumes only if it has not finished, so a skipped or ended video is not
        // restarted.
        if (exoPlayer != null && !isVideoFinished) {
            exoPlayer.play();
        }
    }

    @OptIn(markerClass = UnstableApi.class)
    @Override
    protected void onDestroy() {
        // Cancels a pending update request; its callback also checks isDestroyed in case a reply
        // was already posted.
        if (appUpdateCheck != null) appUpdateCheck.cancel();
        super.onDestroy();
        if (exoPlayer != null) {
            exoPlayer.stop();
            exoPlayer.release();
            // The player is nulled after release so the null checks in onPause and onResume skip
            // it.
            exoPlayer = null;
        }
    }

    public boolean isAndroidTV(Context context) {
        PackageManager pm = context.getPackageManager();
        // Counts as a TV if either the television feature or the leanback feature is present.
        return pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
                || pm.hasSystemFeature("android.software.leanback");
    }

    /**
     * TVs open the general settings and other devices open Wi-Fi settings; if no activity handles
     * the intent, nothing happens.
     */
    public void openSettings(Context context) {
        Intent intent;
        if (isAndroidTV(context)) {
            intent = new Intent(Settings.ACTION_SETTINGS);
        } else {
            intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        }
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    /**
     * When this intent extra is true, the update check is skipped and startup goes straight to the
     * DNS step.
     */
    static final String EXTRA_SKIP_APP_UPDATE = "com.screenscs.skip_app_update";

    private void checkForAppUpdate() {
        // Without a network the update check is skipped; the DNS step then handles the offline
        // case.
        if (getIntent().getBooleanExtra(EXTRA_SKIP_APP_UPDATE, false) || !helper.isNetworkAvailable()) {
            fetchProviderDnsAndProceed();
            return;
        }
        // The result is moved to the UI thread. A null release means no update, so the chain
        // continues; otherwise the update screen is queued through executeNavigation.
        appUpdateCheck = AppUpdateClient.check(BuildConfig.VERSION_CODE, (release) -> runOnUiThread(() -> {
            appUpdateCheck = null;
            if (isDestroyed() || isFinishing()) return;
            if (release == null) {
                fetchProviderDnsAndProceed();
            } else {
                executeNavigation(() -> {
                    startActivity(AppUpdateActivity.createIntent(this, release));
                    ActivityTransitionHelper.applyFadeTransition(this);
                    finish();
                });
            }
        }));
    }

    private void fetchProviderDnsAndProceed() {
        if (!helper.isNetworkAvailable()) {
            // Offline, a logged-in user with a stored server URL carries on with cached data.
            // Anyone else gets the offline state, shown now if the video has finished or left for
            // onVideoFinished to show.
            if (sharedPref.isLogged() && !sharedPref.getServerURLData().isEmpty()) {
                loadAboutData();
            } else {
                if (pb != null) pb.setVisibility(View.GONE);
                isNoInternet = true;
                if (isVideoFinished) {
                    showNoInternetUI();
                }
            }
            return;
        }
        
        // Before the video ends the spinner stays hidden, so it never covers the video.
        if (isVideoFinished) {
            if (pb != null) pb.setVisibility(View.VISIBLE);
        }
        if (lin_internet != null) {
            lin_internet.setVisibility(View.GONE);
        }

        // Success and error both continue to loadAboutData, so a failed DNS lookup falls back to
        // the stored base URL instead of stopping startup.
        ProviderDnsClient.fetchProviderDns(this, new ProviderDnsClient.DnsCallback() {
            @Override
            public void onSuccess(String baseUrl) {
                Log.i(TAG, "Provider DNS successfully retrieved: " + baseUrl);
                loadAboutData();
            }

            @Override
            public void onError(String errorMessage) {
                Log.w(TAG, "Provider DNS retrieval error: " + errorMessage + ", continuing with cached/default base URL");
                loadAboutData();
            }
        });
    }

    private void loadAboutData() {
        showProgressAndLoadSettings();
    }

    /**
     * Marks the about details as loaded, then sends maintenance mode to the dialog screen;
     * otherwise it goes on to the activation check.
     */
    private void loadSettings() {
        if (Boolean.FALSE.equals(sharedPref.getIsAboutDetails())) {
            sharedPref.setAboutDetails(true);
        }
        if (Boolean.TRUE.equals(sharedPref.getIsMaintenance())) {
            openDialogActivity("maintenance");
        }
        else {
            verifyActivationAndProceed();
        }
    }

    private void verifyActivationAndProceed() {
        String token = sharedPref.getActivationToken();
        String username = sharedPref.getUserName();
        String password = sharedPref.getPassword();

        // If no activation token OR no cached user credentials, always show activation screen
        if (token == null || token.trim().isEmpty() || !sharedPref.isLogged()
                || username.isEmpty() || password.isEmpty()) {
            sharedPref.clearActivationSession();
            openActivationScreen();
            return;
        }

        // Check subscription expiry from cached sharedPref data
        String expDateStr = sharedPref.getExpDate();
        // The expiry is read as Unix seconds, and an empty value or "0" skips the check. For
        // example, an expiry of 1,700,000,000 with a current time of 1,700,000,001 seconds clears
        // the session and opens activation.
        if (expDateStr != null && !expDateStr.isEmpty() && !"0".equals(expDateStr)) {
            try {
                long expSeconds = Long.parseLong(expDateStr);
                long nowSeconds = System.currentTimeMillis() / 1000L;
                if (expSeconds > 0 && nowSeconds >= expSeconds) {
                    sharedPref.clearActivationSession();
                    openActivationScreen();
                    return;
                }
            } catch (Exception ignored) {}
        }

        // Token and credentials exist and subscription is active -> proceed to home
        navigateToHome();
    }

    /**
     * Needs a stored refresh token. A reply with a non-empty access token stores it, and the new
     * refresh token if one is given, records the check time and goes home. An empty reply or an
     * API error clears the session. A transport failure falls back to the offline grace check.
     */
    private void attemptTokenRefresh() {
        java.lang.String refreshToken = sharedPref.getRefreshToken();
        if (refreshToken == null || refreshToken.trim().isEmpty()) {
            sharedPref.clearActivationSession();
            openActivationScreen();
            return;
        }

        ActivationClient.getInstance(this).refreshToken(refreshToken, sharedPref.getInstallationId(), new com.belvivan.activation.ActivationCallback<com.belvivan.activation.model.RefreshTokenResponse>() {
            @Override
            public void onSuccess(com.belvivan.activation.model.RefreshTokenResponse data) {
                if (data != null && data.getAccessToken() != null && !data.getAccessToken().isEmpty()) {
                    sharedPref.setActivationToken(data.getAccessToken());
                    if (data.getRefreshToken() != null && !data.getRefreshToken().isEmpty()) {
                        sharedPref.setRefreshToken(data.getRefreshToken());
                    }
                    sharedPref.setLastEntitlementCheck(System.currentTimeMillis());
                    navigateToHome();
                } else {
                    sharedPref.clearActivationSession();
                    openActivationScreen();
                }
            }

            @Override
            public void onError(com.belvivan.activation.model.ApiError error) {
                sharedPref.clearActivationSession();
                openActivationScreen();
            }

            @Override
            public void onFailure(java.lang.Throwable t) {
                // Check if token is still valid within offline grace period
                checkOfflineGracePeriod();
            }
        });
    }

    private void checkOfflineGracePeriod() {
        long lastCheck = sharedPref.getLastEntitlementCheck();
        long now = System.currentTimeMillis();
        long gracePeriodMs = 24L * 60 * 60 * 1000; // 24 hours offline grace period
        // Goes home only if the last successful check was under 86,400,000 ms ago and the login is
        // cached; a stored time of 0 never passes. For example, a check 20 h ago goes home. At 30
        // h ago, it opens activation if the device is online and shows the offline panel if not.
        if (lastCheck > 0 && (now - lastCheck) < gracePeriodMs && sharedPref.isLogged() && !sharedPref.getUserName().isEmpty() && !sharedPref.getPassword().isEmpty()) {
            navigateToHome();
        } else {
            if (helper.isNetworkAvailable()) {
                sharedPref.clearActivationSession();
                openActivationScreen();
            } else {
                showNoInternetUI();
            }
        }
    }

    private void navigateToHome() {
        // Starts DataService and opens the theme screen through the navigation gate, then closes
        // the splash screen.
        executeNavigation(() -> {
            startService(new Intent(SplashActivity.this, DataService.class));
            ApplicationUtil.openThemeActivity(SplashActivity.this);
            ActivityTransitionHelper.applyFadeTransition(SplashActivity.this);
            finish();
        });
    }

    private void openActivationScreen() {
        executeNavigation(() -> {
            Intent intent = new Intent(SplashActivity.this, ActivationActivity.class);
            // CLEAR_TOP removes activities above an existing activation screen in the task before
            // it is shown.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            ActivityTransitionHelper.applyFadeTransition(SplashActivity.this);
            finish();
        });
    }

    private void openDialogActivity(String from) {
        executeNavigation(() -> {
            Intent i = new Intent(SplashActivity.this, DialogActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The "from" extra tells the dialog screen why it opened; loadSettings passes
            // "maintenance".
            i.putExtra("from", from);
            startActivity(i);
            ActivityTransitionHelper.applyFadeTransition(SplashActivity.this);
            finish();
        });
    }

    private void openSelectPlayer() {
        executeNavigation(() -> {
            Intent i = new Intent(SplashActivity.this, UsersListActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("from", "");
            startActivity(i);
            ActivityTransitionHelper.applyFadeTransition(SplashActivity.this);
            finish();
        });
    }

    private void openSingleStream() {
        executeNavigation(() -> {
            Intent i = new Intent(SplashActivity.this, SingleStreamActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            ActivityTransitionHelper.applyFadeTransition(SplashActivity.this);
            finish();
        });
    }

    /**
     * The dialog cannot be cancelled; Exit and Back close the activity. Only when the title equals
     * the no-internet string do the retry button and Enter or center rerun loadSettings; with any
     * other title, Enter or center closes the activity. The key listener always returns false, so
     * the dialog's own key handling still runs.
     */
    final void errorDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this, R.style.ThemeDialog);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(false);
        if (title.equals(getString(R.string.err_internet_not_connected))) {
            builder.setNegativeButton(getString(R.string.retry), (dialog, id) -> loadSettings());
        }
        builder.setOnKeyListener((dialog, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                finish();
                return false;
            }
            if (keyCode != KeyEvent.KEYCODE_ENTER && keyCode != KeyEvent.KEYCODE_DPAD_CENTER) {
                return false;
            }
            if (title.equals(getString(R.string.err_internet_not_connected))) {
                loadSettings();
                return false;
            }
            finish();
            return false;
        });
        builder.setPositiveButton(getString(R.string.exit), (dialog, id) -> finish());
        builder.show();
    }

    /**
     * Package-private so SplashAboutListener can call it; the spinner appears only after the
     * video, then the settings step runs.
     */
    final void showProgressAndLoadSettings() {
        if (isVideoFinished && pb != null) pb.setVisibility(View.VISIBLE);
        loadSettings();
    }
}
