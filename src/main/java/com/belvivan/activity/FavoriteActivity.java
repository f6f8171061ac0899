/*
 * Shows the user's favorite or recently watched content as three pages (live TV, movies, series),
 * with a sidebar of tabs and a header showing title, user, network and clock. onCreate chooses the
 * mode from the intent's "type" extra, then wires navigation, builds the pager adapter with that
 * type and fills the header. Sidebar clicks and page swipes both go through the ViewPager, whose
 * page-change listener restyles the sidebar and section header through updateTabStyles. The public
 * setSectionCount keeps per-tab counts in sectionCounts to refresh the badges and the header
 * total. A self-rescheduling clock runs from onResume to onPause, and recent-mode history clearing
 * runs on a single background thread that is shut down in onDestroy.
 */
package com.belvivan.activity;

import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.belvivan.R;
import com.belvivan.Util.AppCompat;
import com.belvivan.Util.AppCompatActivity;
import com.belvivan.Util.ApplicationUtil;
import com.belvivan.Util.NetworkUtils;
import com.belvivan.Util.SharedPref;
import com.belvivan.adapter.SectionsPagerAdapter;
import com.belvivan.callback.Callback;
import com.belvivan.database.AppDatabase;
import com.belvivan.dialog.ConfirmationDialog;
import com.belvivan.ifSupported.IsRTL;
import com.belvivan.ifSupported.IsScreenshot;
import com.belvivan.ifSupported.IsStatusBar;
import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FavoriteActivity extends AppCompatActivity {

    /**
     * Indicator strips beside each sidebar row; updateTabStyles shows only the one for the
     * selected page and hides the other two.
     */
    LinearLayout active_live, active_vod, active_serie;
    /**
     * Sidebar rows; live, vod and serie map to pager positions 0, 1 and 2 in setupNavigation and
     * updateTabStyles.
     */
    RelativeLayout vodlin, serielin, livelin;
    Typeface fontOPenSansBold, fontOPenSansRegular;
    ViewPager viewPager;
    TextView title_page;

    // Header views
    private ImageView iv_back_page, iv_app_logo, iv_header_total_icon, iv_header_network_icon;
    private TextView tv_header_subtitle, tv_header_total_count, tv_header_user_name, tv_header_network_name, tv_header_time;
    private LinearLayout ll_header_clear_history, ll_header_total_count, ll_header_user, ll_header_network;

    // Sidebar icon views
    private FrameLayout fl_icon_live, fl_icon_vod, fl_icon_serie;
    private ImageView iv_icon_live, iv_icon_vod, iv_icon_serie;
    private TextView tv_label_live, tv_label_vod, tv_label_serie;
    private TextView tv_sub_live, tv_sub_vod, tv_sub_serie;
    private TextView tv_count_live, tv_count_vod, tv_count_serie;

    // Content header views
    private TextView tv_section_title, tv_section_subtitle, tv_section_badge;

    private SectionsPagerAdapter sectionsPagerAdapter;
    /**
     * Passed to SectionsPagerAdapter and compared in setupMode; stays "favorite" unless the intent
     * carries a non-blank "type" extra.
     */
    private String type = "favorite";
    private SharedPref sharedPref;
    /**
     * Set only in setupMode; it picks the logo, header texts, total-count string and section
     * titles.
     */
    private boolean isFavoriteMode = true;
    private AppDatabase db;
    /**
     * Per-tab item counts indexed 0 = live, 1 = vod, 2 = serie; summed for the header total in
     * setSectionCount.
     */
    private final int[] sectionCounts = new int[3];
    /**
     * One worker thread, so repeated clear requests run one after another rather than in parallel.
     */
    private final ExecutorService clearExecutor = Executors.newSingleThreadExecutor();

    /**
     * Bound to the main looper, so the clock runnable runs on the UI thread and may touch views
     * directly.
     */
    private final Handler clockHandler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself after each run, so one post from onResume starts a loop that ticks about
     * every second until removeCallbacks stops it.
     */
    private final Runnable clockRunnable = new Runnable() {
        @Override
        public void run() {
            updateHeaderTime();
            clockHandler.postDelayed(this, 1000);
        }
    };

    @Override
    public int setLayoutResourceId() {
        return R.layout.activity_favorite;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Boolean.TRUE.equals treats a null flag as false instead of throwing on unboxing.
        if (Boolean.TRUE.equals(Callback.isLandscape)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        
        IsStatusBar.ifSupported(this);
        IsScreenshot.ifSupported(this);
        IsRTL.ifSupported(this);
        findViewById(R.id.theme_bg).setBackgroundResource(ApplicationUtil.openThemeBg(this));
        
        // Used only by clearRecentHistory to reach the recent-items DAO.
        db = AppDatabase.getDatabase(this);
        sharedPref = new SharedPref(FavoriteActivity.this);

        // Order matters: the setup steps read the fields initViews fills, and setupMode must
        // resolve type before setupViewPager hands it to the adapter.
        initViews();
        setupMode();
        setupNavigation();
        setupViewPager();
        updateHeaderInfo();
    }

    private void initViews() {
        // Header
        iv_back_page = findViewById(R.id.iv_back_page);
        iv_app_logo = findViewById(R.id.iv_app_logo);
        title_page = findViewById(R.id.title_page);
        tv_header_subtitle = findViewById(R.id.tv_header_subtitle);
        ll_header_clear_history = findViewById(R.id.ll_header_clear_history);

        ll_header_total_count = findViewById(R.id.ll_header_total_count);
        iv_header_total_icon = findViewById(R.id.iv_header_total_icon);
        tv_header_total_count = findViewById(R.id.tv_header_total_count);

        ll_header_user = findViewById(R.id.ll_header_user);
        tv_header_user_name = findViewById(R.id.tv_header_user_name);

        ll_header_network = findViewById(R.id.ll_header_network);
        iv_header_network_icon = findViewById(R.id.iv_header_network_icon);
        tv_header_network_name = findViewById(R.id.tv_header_network_name);

        tv_header_time = findViewById(R.id.tv_header_time);

        // Sidebar layouts
        livelin = findViewById(R.id.livelin);
        vodlin = findViewById(R.id.vodlin);
        serielin = findViewById(R.id.serielin);

        // Active indicators
        active_live = findViewById(R.id.active_live);
        active_vod = findViewById(R.id.active_vod);
        active_serie = findViewById(R.id.active_serie);

        // Sidebar icons
        fl_icon_live = findViewById(R.id.fl_icon_live);
        fl_icon_vod = findViewById(R.id.fl_icon_vod);
        fl_icon_serie = findViewById(R.id.fl_icon_serie);
        iv_icon_live = findViewById(R.id.iv_icon_live);
        iv_icon_vod = findViewById(R.id.iv_icon_vod);
        iv_icon_serie = findViewById(R.id.iv_icon_serie);

        // Sidebar labels
        tv_label_live = findViewById(R.id.tv_label_live);
        tv_label_vod = findViewById(R.id.tv_label_vod);
        tv_label_serie = findViewById(R.id.tv_label_serie);

        // Sidebar subtitles
        tv_sub_live = findViewById(R.id.tv_sub_live);
        tv_sub_vod = findViewById(R.id.tv_sub_vod);
        tv_sub_serie = findViewById(R.id.tv_sub_serie);

        // Sidebar count badges
        tv_count_live = findViewById(R.id.tv_count_live);
        tv_count_vod = findViewById(R.id.tv_count_vod);
        tv_count_serie = findViewById(R.id.tv_count_serie);

        // Content header
        tv_section_title = findViewById(R.id.tv_section_title);
        tv_section_subtitle = findViewById(R.id.tv_section_subtitle);
        tv_section_badge = findViewById(R.id.tv_section_badge);

        // ViewPager
        viewPager = findViewById(R.id.view_pager);
    }

    private void setupMode() {
        // A missing or whitespace-only extra keeps the default "favorite"; any other value
        // replaces it unchanged.
        String incomingType = getIntent().getStringExtra("type");
        if (incomingType != null && !incomingType.trim().isEmpty()) {
            type = incomingType;
        }
        // Case-insensitive, so "FAVORITE" is favorites mode, while every other value, such as
        // "recent", turns on recent mode.
        isFavoriteMode = "favorite".equalsIgnoreCase(type);

        if (isFavoriteMode) {
            // Favorites mode
            if (iv_app_logo != null) iv_app_logo.setImageResource(R.drawable.slogo_favorites);
            if (title_page != null) title_page.setText(R.string.like);
            if (tv_header_subtitle != null) tv_header_subtitle.setText("Quick access to your preferred channels, movies and series");
            if (iv_header_total_icon != null) iv_header_total_icon.setImageResource(R.drawable.ic_favorite);
            // Favorites have no history to clear, so the clear button is hidden and gets no click
            // listener.
            if (ll_header_clear_history != null) ll_header_clear_history.setVisibility(View.GONE);
        } else {
            // Recent mode
            if (iv_app_logo != null) iv_app_logo.setImageResource(R.drawable.slogo_recent);
            if (title_page != null) title_page.setText(R.string.recent);
            if (tv_header_subtitle != null) tv_header_subtitle.setText("Pick up where you left off across your watched content");
            if (iv_header_total_icon != null) iv_header_total_icon.setImageResource(R.drawable.ic_clock_white);
            if (ll_header_clear_history != null) {
                ll_header_clear_history.setVisibility(View.VISIBLE);
                // Only recent mode attaches the click handler, which opens the confirmation dialog
                // before anything is deleted.
                ll_header_clear_history.setOnClickListener(v -> clearRecentHistory());
            }
        }
    }

    private void setupNavigation() {
        // Back button with scale animation
        if (iv_back_page != null) {
            iv_back_page.setOnClickListener(v -> onBackPressed());
            // The back button grows most on focus (12%); the header button grows 5% and sidebar
            // rows 3%.
            setupScaleFocus(iv_back_page, 1.12f);
        }

        // Clear history with scale animation
        if (ll_header_clear_history != null) {
            setupScaleFocus(ll_header_clear_history, 1.05f);
        }

        // Sidebar tab clicks + scale focus
        if (livelin != null) {
            livelin.setOnClickListener(v -> setViewpager(0));
            setupScaleFocus(livelin, 1.03f);
            // Lets a remote's right key jump from any sidebar row straight into the page content.
            setupDpadRight(livelin);
        }
        if (vodlin != null) {
            vodlin.setOnClickListener(v -> setViewpager(1));
            setupScaleFocus(vodlin, 1.03f);
            setupDpadRight(vodlin);
        }
        if (serielin != null) {
            serielin.setOnClickListener(v -> setViewpager(2));
            setupScaleFocus(serielin, 1.03f);
            setupDpadRight(serielin);
        }
    }

    /**
     * Replaces any earlier focus listener on the view; focus gain animates to the given scale and
     * focus loss back to 1 over 150 ms.
     */
    private void setupScaleFocus(View view, float scale) {
        if (view == null) return;
        view.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                v.animate().scaleX(scale).scaleY(scale)
                        .setDuration(150)
                        .setInterpolator(new AccelerateDecelerateInterpolator())
                        .start();
            } else {
                v.animate().scaleX(1f).scaleY(1f)
                        .setDuration(150)
                        .setInterpolator(new AccelerateDecelerateInterpolator())
                        .start();
            }
        });
    }

    private void setupDpadRight(View sidebarItem) {
        if (sidebarItem == null) return;
        sidebarItem.setOnKeyListener((v, keyCode, event) -> {
            // Only the key-down of DPAD_RIGHT is handled; returning true consumes it, and any
            // other key, or a missing pager, returns false so normal focus handling goes on.
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (viewPager != null) {
                    viewPager.requestFocus();
                    return true;
                }
            }
            return false;
        });
    }

    private void setupViewPager() {
        // Without a pager there is nothing to host the pages, so no adapter or listeners are
        // created.
        if (viewPager == null) return;

        sectionsPagerAdapter = new SectionsPagerAdapter(
                FavoriteActivity.this, getSupportFragmentManager(), type);
        viewPager.setAdapter(sectionsPagerAdapter);
        // With three pages, a limit of 2 keeps every page alive from any position, so switching
        // tabs does not rebuild fragments.
        viewPager.setOffscreenPageLimit(2);
        // Fades pages by their distance from the centre: at position 0.25 alpha is 0.75, and
        // anything at or beyond one full page away is invisible.
        viewPager.setPageTransformer(true, (view, position) -> {
            if (position <= -1.0F || position >= 1.0F) {
                view.setAlpha(0.0F);
            } else if (position == 0.0F) {
                view.setAlpha(1.0F);
            } else {
                view.setAlpha(1.0F - Math.abs(position));
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // Also reached when setViewpager changes the page from a sidebar click, so both
                // kinds of navigation restyle the tabs the same way.
                updateTabStyles(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        // Initial state
        updateTabStyles(0);
    }

    /**
     * Each of the three blocks independently marks its tab active or inactive, so exactly one tab
     * is active for positions 0 to 2; any other value leaves all three inactive and the section
     * header unchanged.
     */
    private void updateTabStyles(int position) {
        // Tint for icons and badge text of inactive tabs; active tabs use white.
        int grayColor = ContextCompat.getColor(this, R.color.secondary_text);

        // ========== LIVE TAB ==========
        if (position == 0) {
            // Active state
            if (livelin != null) livelin.setBackgroundResource(R.drawable.bg_fav_tab_active);
            if (active_live != null) {
                active_live.setVisibility(View.VISIBLE);
                active_live.setBackgroundResource(R.drawable.bg_fav_indicator_active);
            }
            if (fl_icon_live != null) fl_icon_live.setBackgroundResource(R.drawable.bg_fav_icon_container_active);
            if (iv_icon_live != null) iv_icon_live.setImageTintList(ColorStateList.valueOf(Color.WHITE));
            if (tv_label_live != null) tv_label_live.setTextColor(Color.WHITE);
            if (tv_count_live != null) {
                tv_count_live.setBackgroundResource(R.drawable.bg_fav_badge_pill_active);
                tv_count_live.setTextColor(Color.WHITE);
            }

            // Update content header
            if (tv_section_title != null) tv_section_title.setText(isFavoriteMode ? "★ FAVORITE LIVE TV" : "RECENT LIVE CHANNELS");
            if (tv_section_subtitle != null) tv_section_subtitle.setText("Browse your saved live television streams");
            if (tv_section_badge != null) tv_section_badge.setText("Live TV • 1 of 3");
        } else {
            // Inactive state
            if (livelin != null) livelin.setBackgroundResource(R.drawable.bg_fav_tab_selector);
            if (active_live != null) {
                active_live.setVisibility(View.GONE);
                active_live.setBackgroundResource(R.drawable.bg_fav_indicator_inactive);
            }
            if (fl_icon_live != null) fl_icon_live.setBackgroundResource(R.drawable.bg_fav_icon_container);
            if (iv_icon_live != null) iv_icon_live.setImageTintList(ColorStateList.valueOf(grayColor));
            if (tv_label_live != null) tv_label_live.setTextColor(Color.WHITE);
            if (tv_count_live != null) {
                tv_count_live.setBackgroundResource(R.drawable.bg_fav_badge_pill);
                tv_count_live.setTextColor(grayColor);
            }
        }

        // ========== VOD TAB ==========
        if (position == 1) {
            if (vodlin != null) vodlin.setBackgroundResource(R.drawable.bg_fav_tab_active);
            if (active_vod != null) {
                active_vod.setVisibility(View.VISIBLE);
                active_vod.setBackgroundResource(R.drawable.bg_fav_indicator_active);
            }
            if (fl_icon_vod != null) fl_icon_vod.setBackgroundResource(R.drawable.bg_fav_icon_container_active);
            if (iv_icon_vod != null) iv_icon_vod.setImageTintList(ColorStateList.valueOf(Color.WHITE));
            if (tv_label_vod != null) tv_label_vod.setTextColor(Color.WHITE);
            if (tv_count_vod != null) {
                tv_count_vod.setBackgroundResource(R.drawable.bg_fav_badge_pill_active);
                tv_count_vod.setTextColor(Color.WHITE);
            }

            if (tv_section_title != null) tv_section_title.setText(isFavoriteMode ? "★ FAVORITE MOVIES" : "RECENT MOVIES");
            if (tv_section_subtitle != null) tv_section_subtitle.setText("Browse your saved on-demand movies & films");
            if (tv_section_badge != null) tv_section_badge.setText("Movies • 2 of 3");
        } else {
            if (vodlin != null) vodlin.setBackgroundResource(R.drawable.bg_fav_tab_selector);
            if (active_vod != null) {
                active_vod.setVisibility(View.GONE);
                active_vod.setBackgroundResource(R.drawable.bg_fav_indicator_inactive);
            }
            if (fl_icon_vod != null) fl_icon_vod.setBackgroundResource(R.drawable.bg_fav_icon_container);
            if (iv_icon_vod != null) iv_icon_vod.setImageTintList(ColorStateList.valueOf(grayColor));
            if (tv_label_vod != null) tv_label_vod.setTextColor(Color.WHITE);
            if (tv_count_vod != null) {
                tv_count_vod.setBackgroundResource(R.drawable.bg_fav_badge_pill);
                tv_count_vod.setTextColor(grayColor);
            }
        }

        // ========== SERIES TAB ==========
        if (position == 2) {
            if (serielin != null) serielin.setBackgroundResource(R.drawable.bg_fav_tab_active);
            if (active_serie != null) {
                active_serie.setVisibility(View.VISIBLE);
                active_serie.setBackgroundResource(R.drawable.bg_fav_indicator_active);
            }
            if (fl_icon_serie != null) fl_icon_serie.setBackgroundResource(R.drawable.bg_fav_icon_container_active);
            if (iv_icon_serie != null) iv_icon_serie.setImageTintList(ColorStateList.valueOf(Color.WHITE));
            if (tv_label_serie != null) tv_label_serie.setTextColor(Color.WHITE);
            if (tv_count_serie != null) {
                tv_count_serie.setBackgroundResource(R.drawable.bg_fav_badge_pill_active);
                tv_count_serie.setTextColor(Color.WHITE);
            }

            if (tv_section_title != null) tv_section_title.setText(isFavoriteMode ? "★ FAVORITE SERIES" : "RECENT SERIES");
            if (tv_section_subtitle != null) tv_section_subtitle.setText("Browse your saved TV shows, series & seasons");
            if (tv_section_badge != null) tv_section_badge.setText("Series • 3 of 3");
        } else {
            if (serielin != null) serielin.setBackgroundResource(R.drawable.bg_fav_tab_selector);
            if (active_serie != null) {
                active_serie.setVisibility(View.GONE);
                active_serie.setBackgroundResource(R.drawable.bg_fav_indicator_inactive);
            }
            if (fl_icon_serie != null) fl_icon_serie.setBackgroundResource(R.drawable.bg_fav_icon_container);
            if (iv_icon_serie != null) iv_icon_serie.setImageTintList(ColorStateList.valueOf(grayColor));
            if (tv_label_serie != null) tv_label_serie.setTextColor(Color.WHITE);
            if (tv_count_serie != null) {
                tv_count_serie.setBackgroundResource(R.drawable.bg_fav_badge_pill);
                tv_count_serie.setTextColor(grayColor);
            }
        }
    }

    /**
     * Public entry used by the sidebar click handlers; the true flag animates the page change,
     * which then fires onPageSelected.
     */
    public void setViewpager(int position) {
        if (viewPager != null) {
            viewPager.setCurrentItem(position, true);
        }
    }

    private void updateHeaderTime() {
        if (tv_header_time != null) {
            // 12-hour format with marker, e.g. 14:05 shows as "02:05 PM"; a new formatter per tick
            // uses the current default locale.
            SimpleDateFormat timeFmt = new SimpleDateFormat("hh:mm a", Locale.getDefault());
            tv_header_time.setText(timeFmt.format(new Date()));
        }
    }

    private void updateHeaderInfo() {
        // Update user name from SharedPref
        if (tv_header_user_name != null && sharedPref != null) {
            String userName = sharedPref.getUserName();
            // Blank values and the literal text "null" both fall back to the label "User".
            if (userName != null && !userName.trim().isEmpty() && !userName.equals("null")) {
                tv_header_user_name.setText(userName);
            } else {
                tv_header_user_name.setText("User");
            }
        }

        // Network status
        if (tv_header_network_name != null && iv_header_network_icon != null) {
            try {
                // Wi-Fi is checked before Ethernet, so a device reporting both shows Wi-Fi;
                // neither shows Offline.
                if (NetworkUtils.isConnectedWifi(this)) {
                    tv_header_network_name.setText("Wi-Fi");
                    iv_header_network_icon.setImageResource(R.drawable.ic_wifi);
                } else if (NetworkUtils.isConnectedEthernet(this)) {
                    tv_header_network_name.setText("Ethernet");
                    iv_header_network_icon.setImageResource(R.drawable.ic_ethernet);
                } else {
                    tv_header_network_name.setText("Offline");
                    iv_header_network_icon.setImageResource(R.drawable.ic_wifi_off);
                }
            } catch (Exception e) {
                // If the connectivity check throws, the header falls back to "Online" with the
                // Wi-Fi icon instead of failing.
                tv_header_network_name.setText("Online");
                iv_header_network_icon.setImageResource(R.drawable.ic_wifi);
            }
        }
    }

    /**
     * sectionIndex must be 0, 1 or 2; anything else throws ArrayIndexOutOfBoundsException before
     * any view changes.
     */
    public void setSectionCount(int sectionIndex, int count) {
        sectionCounts[sectionIndex] = count;
        
        // All three badges are rewritten on every call, so one update keeps the whole sidebar in
        // step with sectionCounts.
        tv_count_live.setText(String.valueOf(sectionCounts[0]));
        tv_count_vod.setText(String.valueOf(sectionCounts[1]));
        tv_count_serie.setText(String.valueOf(sectionCounts[2]));
        
        // E.g. counts {3, 5, 0} and a call (2, 4) give badges 3, 5, 4 and a total of 12 formatted
        // into the mode's count string.
        int total = sectionCounts[0] + sectionCounts[1] + sectionCounts[2];
        int textRes = isFavoriteMode ? R.string.favorite_saved_count : R.string.recent_items_count;
        tv_header_total_count.setText(getString(textRes, total));
    }

    private void clearRecentHistory() {
        // The dialog receives the confirm callback; the choice argument is ignored, and the delete
        // is handed to clearExecutor so it runs off the UI thread.
        new ConfirmationDialog(
                FavoriteActivity.this,
                0,
                choice -> clearExecutor.execute(() -> {
                    try {
                        db.recentDao().clearHistory();
                        // Toasts must be shown from the main thread, so both the success and the
                        // error message go back through runOnUiThread.
                        runOnUiThread(() -> {
                            Toast.makeText(FavoriteActivity.this, "History cleared successfully", Toast.LENGTH_SHORT).show();
                        });
                    } catch (Exception e) {
                        runOnUiThread(() -> {
                            Toast.makeText(FavoriteActivity.this, "Error clearing history", Toast.LENGTH_SHORT).show();
                        });
                    }
                })
        );
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads the home background on every resume so a changed background appears after
        // returning; the theme background shows while it loads.
        Glide.with(FavoriteActivity.this)
                .load(sharedPref.getHomeBackground())
                .centerCrop()
                .placeholder(ApplicationUtil.openThemeBg(this))
                .into((ImageView) findViewById(R.id.background));
        
        // Refresh header info and restart the clock
        updateHeaderInfo();
        // Removing first ensures only one clock loop runs even if a post is still pending.
        clockHandler.removeCallbacks(clockRunnable);
        clockHandler.post(clockRunnable);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the clock loop while hidden; onResume starts it again.
        clockHandler.removeCallbacks(clockRunnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Ensures no clock tick is left posted to the main looper after the activity is gone.
        clockHandler.removeCallbacks(clockRunnable);
        // A clear already queued still runs; the thread ends after it.
        clearExecutor.shutdown();
    }

    @Override
    public int setAppCompat() {
        return AppCompat.COMPAT();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity directly on key-down and consumes the event, bypassing
        // onBackPressed for the hardware key; the header back button still goes through
        // onBackPressed.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                finish();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
