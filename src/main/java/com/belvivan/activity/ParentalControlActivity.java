/*
 * Builds a TV-style parental control screen: a row of four tabs drives a ViewPager of restriction
 * pages, and a header shows the user name, network type, clock and total lock count. Tab clicks
 * call setViewpager, and the pager's page-change callback restyles the tabs, so both paths meet in
 * updateTabStyles. Lock counts are read from the Room database off the main thread and posted back
 * to the tab badges and header. A main-looper Handler refreshes the clock while the screen is
 * resumed. Every view reference is null-checked before use, so a layout missing any id still runs.
 */
package com.belvivan.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.AsyncTask;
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

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.belvivan.R;
import com.belvivan.Util.AppCompat;
import com.belvivan.Util.AppCompatActivity;
import com.belvivan.Util.NetworkUtils;
import com.belvivan.Util.SharedPref;
import com.belvivan.adapter.ParentalControlPagerAdapter;
import com.belvivan.database.AppDatabase;
import com.belvivan.fragment.ParentalControlFragment;
import com.bumptech.glide.Glide;

public class ParentalControlActivity extends AppCompatActivity {
    private static final String TAG = "ParentalControlActivity";

    // Views
    private ImageView background;
    private ImageView iv_back_page;
    private ImageView iv_app_logo;
    private TextView title_page;
    private TextView tv_header_subtitle;
    private LinearLayout ll_header_total_count;
    private ImageView iv_header_total_icon;
    private TextView tv_header_total_count;
    private LinearLayout ll_header_user;
    private TextView tv_header_user_name;
    private LinearLayout ll_header_network;
    private ImageView iv_header_network_icon;
    private TextView tv_header_network_name;
    private LinearLayout ll_header_time;
    private TextView tv_header_time;
    private Context context;

    // Tabs
    private RelativeLayout tab_live, tab_vod, tab_series, tab_settings;
    private LinearLayout active_live, active_vod, active_series, active_settings;

    // Tab icons and labels
    private FrameLayout fl_icon_live, fl_icon_vod, fl_icon_series, fl_icon_settings;
    private ImageView iv_icon_live, iv_icon_vod, iv_icon_series, iv_icon_settings;
    private TextView tv_label_live, tv_label_vod, tv_label_series, tv_label_settings;
    private TextView tv_sub_live, tv_sub_vod, tv_sub_series, tv_sub_settings;
    private TextView tv_count_live, tv_count_vod, tv_count_series, tv_count_settings;

    // Header section info
    private TextView tv_section_title;
    private TextView tv_section_subtitle;
    private TextView tv_section_badge;

    // ViewPager and adapter
    private ViewPager viewPager;
    private ParentalControlPagerAdapter pagerAdapter;

    // Database and preferences
    private AppDatabase db;
    private SharedPref sharedPref;

    // Periodic time ticker
    private final Handler clockHandler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself after each run, forming a repeating chain on the main looper; onResume starts
     * it and onPause and onDestroy cut it.
     */
    private final Runnable clockRunnable = new Runnable() {
        @Override
        public void run() {
            updateHeaderTime();
            clockHandler.postDelayed(this, 30000); // refresh every 30 seconds
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        // Must be set before loadLockCounts, which reads db from a background thread.
        db = AppDatabase.getDatabase(this);
        sharedPref = new SharedPref(this);

        // Order matters: every later step reads the view fields filled here, and loadWallpaper
        // needs sharedPref from the line above.
        initViews();
        loadWallpaper();
        setupNavigation();
        setupViewPager();
        updateHeaderInfo();

        // Load initial counts
        loadLockCounts();
    }

    private void initViews() {
        background = findViewById(R.id.background);
        iv_back_page = findViewById(R.id.iv_back_page);
        iv_app_logo = findViewById(R.id.iv_app_logo);
        title_page = findViewById(R.id.title_page);
        tv_header_subtitle = findViewById(R.id.tv_header_subtitle);
        ll_header_total_count = findViewById(R.id.ll_header_total_count);
        iv_header_total_icon = findViewById(R.id.iv_header_total_icon);
        tv_header_total_count = findViewById(R.id.tv_header_total_count);
        ll_header_user = findViewById(R.id.ll_header_user);
        tv_header_user_name = findViewById(R.id.tv_header_user_name);
        ll_header_network = findViewById(R.id.ll_header_network);
        iv_header_network_icon = findViewById(R.id.iv_header_network_icon);
        tv_header_network_name = findViewById(R.id.tv_header_network_name);
        ll_header_time = findViewById(R.id.ll_header_time);
        tv_header_time = findViewById(R.id.tv_header_time);

        // Tabs
        tab_live = findViewById(R.id.tab_live);
        tab_vod = findViewById(R.id.tab_vod);
        tab_series = findViewById(R.id.tab_series);
        tab_settings = findViewById(R.id.tab_settings);

        active_live = findViewById(R.id.active_live);
        active_vod = findViewById(R.id.active_vod);
        active_series = findViewById(R.id.active_series);
        active_settings = findViewById(R.id.active_settings);

        fl_icon_live = findViewById(R.id.fl_icon_live);
        fl_icon_vod = findViewById(R.id.fl_icon_vod);
        fl_icon_series = findViewById(R.id.fl_icon_series);
        fl_icon_settings = findViewById(R.id.fl_icon_settings);

        iv_icon_live = findViewById(R.id.iv_icon_live);
        iv_icon_vod = findViewById(R.id.iv_icon_vod);
        iv_icon_series = findViewById(R.id.iv_icon_series);
        iv_icon_settings = findViewById(R.id.iv_icon_settings);

        tv_label_live = findViewById(R.id.tv_label_live);
        tv_label_vod = findViewById(R.id.tv_label_vod);
        tv_label_series = findViewById(R.id.tv_label_series);
        tv_label_settings = findViewById(R.id.tv_label_settings);

        tv_sub_live = findViewById(R.id.tv_sub_live);
        tv_sub_vod = findViewById(R.id.tv_sub_vod);
        tv_sub_series = findViewById(R.id.tv_sub_series);
        tv_sub_settings = findViewById(R.id.tv_sub_settings);

        tv_count_live = findViewById(R.id.tv_count_live);
        tv_count_vod = findViewById(R.id.tv_count_vod);
        tv_count_series = findViewById(R.id.tv_count_series);
        tv_count_settings = findViewById(R.id.tv_count_settings);

        tv_section_title = findViewById(R.id.tv_section_title);
        tv_section_subtitle = findViewById(R.id.tv_section_subtitle);
        tv_section_badge = findViewById(R.id.tv_section_badge);

        // Any id absent from the current layout leaves its field null; every method below checks
        // for that rather than failing.
        viewPager = findViewById(R.id.view_pager);
    }

    private void loadWallpaper() {
        if (background != null) {
            // Falls back to the fixed URL both when sharedPref is null and, through the getter's
            // default argument, when no background has been saved.
            String wallpaperUrl = sharedPref != null ? sharedPref.getHomeBackground("https://media.example/background.jpg") : "https://media.example/background.jpg";
            Glide.with(this)
                    .load(wallpaperUrl)
                    .placeholder(R.drawable.bg_dark_panther)
                    .error(R.drawable.bg_dark_panther)
                    .into(background);
        }
    }

    /**
     * Tab indices 0 to 3 here must match the page order of the adapter and the switch cases in
     * updateTabStyles.
     */
    private void setupNavigation() {
        if (iv_back_page != null) {
            iv_back_page.setOnClickListener(v -> finish());
            // The back arrow grows more on focus than the tabs (1.12 versus 1.03), so it stays
            // visible as a small target.
            setupScaleFocus(iv_back_page, 1.12f);
        }

        if (tab_live != null) {
            tab_live.setOnClickListener(v -> setViewpager(0));
            setupScaleFocus(tab_live, 1.03f);
            setupDpadRight(tab_live);
        }
        if (tab_vod != null) {
            tab_vod.setOnClickListener(v -> setViewpager(1));
            setupScaleFocus(tab_vod, 1.03f);
            setupDpadRight(tab_vod);
        }
        if (tab_series != null) {
            tab_series.setOnClickListener(v -> setViewpager(2));
            setupScaleFocus(tab_series, 1.03f);
            setupDpadRight(tab_series);
        }
        if (tab_settings != null) {
            tab_settings.setOnClickListener(v -> setViewpager(3));
            setupScaleFocus(tab_settings, 1.03f);
            setupDpadRight(tab_settings);
        }
    }

    /**
     * Focus gain animates to the given scale over 150 ms and focus loss back to 1.0, so a view
     * returns to normal size even if focus leaves mid-animation.
     */
    private void setupScaleFocus(final View view, final float scale) {
        if (view == null) return;
        view.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                v.animate().scaleX(scale).scaleY(scale).setDuration(150).setInterpolator(new AccelerateDecelerateInterpolator()).start();
            } else {
                v.animate().scaleX(1.0f).scaleY(1.0f).setDuration(150).setInterpolator(new AccelerateDecelerateInterpolator()).start();
            }
        });
    }

    private void setupDpadRight(final View view) {
        if (view == null) return;
        // Pressing right on a tab hands focus to the pager and consumes the key; if the pager is
        // missing the key falls through to normal focus search.
        view.setOnKeyListener((v, keyCode, event) -> {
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
        if (viewPager == null) return;

        pagerAdapter = new ParentalControlPagerAdapter(getSupportFragmentManager(), this);
        viewPager.setAdapter(pagerAdapter);
        // Keeps three pages retained on each side of the current one, so with the four tabs used
        // here no page is torn down when jumping between tabs.
        viewPager.setOffscreenPageLimit(3);

        // Position is the page's offset from the centre in page widths: a page at 0.25 gets alpha
        // 0.75, and pages a full width or more away are fully hidden.
        viewPager.setPageTransformer(true, (view, position) -> {
            if (position <= -1.0f || position >= 1.0f) {
                view.setAlpha(0f);
            } else if (position == 0f) {
                view.setAlpha(1f);
            } else {
                view.setAlpha(1f - Math.abs(position));
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // Swipes and setViewpager both land here, so tab styling follows whichever way the
                // page changed.
                updateTabStyles(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        // Set default tab selected (Live by default)
        updateTabStyles(0);
    }

    public void setViewpager(int position) {
        if (viewPager != null) {
            // Animates the move; an index outside the adapter's range is handled by ViewPager
            // itself.
            viewPager.setCurrentItem(position, true);
        }
    }

    /**
     * Resets all four tabs and then activates one, so exactly one tab looks active; an index other
     * than 0 to 3 leaves all inactive and the section texts unchanged.
     */
    private void updateTabStyles(int selectedIndex) {
        int inactiveColor = ContextCompat.getColor(this, R.color.secondary_text);
        int activeColor = Color.WHITE;

        // Reset all to inactive state first
        resetTab(tab_live, active_live, fl_icon_live, iv_icon_live, tv_label_live, tv_sub_live, tv_count_live, inactiveColor);
        resetTab(tab_vod, active_vod, fl_icon_vod, iv_icon_vod, tv_label_vod, tv_sub_vod, tv_count_vod, inactiveColor);
        resetTab(tab_series, active_series, fl_icon_series, iv_icon_series, tv_label_series, tv_sub_series, tv_count_series, inactiveColor);
        resetTab(tab_settings, active_settings, fl_icon_settings, iv_icon_settings, tv_label_settings, tv_sub_settings, tv_count_settings, inactiveColor);

        switch (selectedIndex) {
            case 0:
                activateTab(tab_live, active_live, fl_icon_live, iv_icon_live, tv_label_live, tv_sub_live, tv_count_live, activeColor);
                if (tv_section_title != null) tv_section_title.setText("LIVE TV RESTRICTIONS");
                if (tv_section_subtitle != null) tv_section_subtitle.setText("Select channel categories to protect with parental lock");
                if (tv_section_badge != null) tv_section_badge.setText("Tab 1 of 4");
                break;
            case 1:
                activateTab(tab_vod, active_vod, fl_icon_vod, iv_icon_vod, tv_label_vod, tv_sub_vod, tv_count_vod, activeColor);
                if (tv_section_title != null) tv_section_title.setText("MOVIES RESTRICTIONS");
                if (tv_section_subtitle != null) tv_section_subtitle.setText("Select video-on-demand categories to restrict with parental PIN");
                if (tv_section_badge != null) tv_section_badge.setText("Tab 2 of 4");
                break;
            case 2:
                activateTab(tab_series, active_series, fl_icon_series, iv_icon_series, tv_label_series, tv_sub_series, tv_count_series, activeColor);
                if (tv_section_title != null) tv_section_title.setText("SERIES RESTRICTIONS");
                if (tv_section_subtitle != null) tv_section_subtitle.setText("Select TV show & series categories to restrict with parental PIN");
                if (tv_section_badge != null) tv_section_badge.setText("Tab 3 of 4");
                break;
            case 3:
                activateTab(tab_settings, active_settings, fl_icon_settings, iv_icon_settings, tv_label_settings, tv_sub_settings, tv_count_settings, activeColor);
                if (tv_section_title != null) tv_section_title.setText("PIN & SECURITY SETTINGS");
                if (tv_section_subtitle != null) tv_section_subtitle.setText("Change parental control security PIN and protect settings");
                if (tv_section_badge != null) tv_section_badge.setText("Tab 4 of 4");
                break;
        }
    }

    private void activateTab(RelativeLayout tab, LinearLayout active, FrameLayout flIcon, ImageView icon, TextView label, TextView sub, TextView count, int activeColor) {
        if (tab != null) tab.setBackgroundResource(R.drawable.bg_fav_tab_active);
        if (active != null) {
            active.setVisibility(View.VISIBLE);
            active.setBackgroundResource(R.drawable.bg_fav_indicator_active);
        }
        if (flIcon != null) flIcon.setBackgroundResource(R.drawable.bg_fav_icon_container_active);
        if (icon != null) icon.setImageTintList(ColorStateList.valueOf(activeColor));
        if (label != null) label.setTextColor(activeColor);
        // The subtitle of the active tab uses its own fixed light-blue tint rather than
        // activeColor.
        if (sub != null) sub.setTextColor(Color.parseColor("#D0E2FF"));
        if (count != null) {
            count.setBackgroundResource(R.drawable.bg_fav_badge_pill_active);
            count.setTextColor(activeColor);
        }
    }

    private void resetTab(RelativeLayout tab, LinearLayout active, FrameLayout flIcon, ImageView icon, TextView label, TextView sub, TextView count, int inactiveColor) {
        if (tab != null) tab.setBackgroundResource(R.drawable.bg_fav_tab_selector);
        if (active != null) {
            // GONE rather than INVISIBLE, so the inactive indicator takes no room in the tab
            // layout.
            active.setVisibility(View.GONE);
            active.setBackgroundResource(R.drawable.bg_fav_indicator_inactive);
        }
        if (flIcon != null) flIcon.setBackgroundResource(R.drawable.bg_fav_icon_container);
        if (icon != null) icon.setImageTintList(ColorStateList.valueOf(inactiveColor));
        if (label != null) label.setTextColor(inactiveColor);
        if (sub != null) sub.setTextColor(inactiveColor);
        if (count != null) {
            count.setBackgroundResource(R.drawable.bg_fav_badge_pill);
            count.setTextColor(inactiveColor);
        }
    }

    /**
     * Public hook that re-reads all counts; it does not update a single counter.
     */
    public void onLockChanged() {
        loadLockCounts();
    }

    public void loadLockCounts() {
        // Database queries run on AsyncTask's background executor, keeping Room off the main
        // thread.
        AsyncTask.execute(() -> {
            try {
                // Filter types "1", "2" and "3" feed the live, movie and series badges; the
                // settings badge is never set here.
                int countLive = db.filteredIdDao().getFilteredIdsByType("1").size();
                int countVod = db.filteredIdDao().getFilteredIdsByType("2").size();
                int countSeries = db.filteredIdDao().getFilteredIdsByType("3").size();
                // For example 4 live, 2 movie and 0 series locks give a header of "6 Locked".
                int total = countLive + countVod + countSeries;

                // Views may only be touched on the UI thread, so the computed counts are posted
                // back; the locals are effectively final, which the lambda needs.
                runOnUiThread(() -> {
                    if (tv_count_live != null) tv_count_live.setText(String.valueOf(countLive));
                    if (tv_count_vod != null) tv_count_vod.setText(String.valueOf(countVod));
                    if (tv_count_series != null) tv_count_series.setText(String.valueOf(countSeries));
                    if (tv_header_total_count != null) tv_header_total_count.setText(total + " Locked");
                });
            } catch (Exception e) {
                // Ignore errors
            }
        });
    }

    private void updateHeaderTime() {
        if (tv_header_time != null) {
            // Twelve-hour format with a marker, so 14:05 shows as 02:05 PM in an English locale;
            // the marker follows the default locale.
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("hh:mm a", java.util.Locale.getDefault());
            tv_header_time.setText(sdf.format(new java.util.Date()));
        }
    }

    private void updateHeaderInfo() {
        // User name
        if (tv_header_user_name != null && sharedPref != null) {
            String userName = sharedPref.getUserName();
            // The literal text "null" is treated like an empty or blank name, so stored nulls
            // rendered as text still fall back to "User".
            if (userName != null && !userName.trim().isEmpty() && !userName.equals("null")) {
                tv_header_user_name.setText(userName);
            } else {
                tv_header_user_name.setText("User");
            }
        }
        
        // Network info
        if (tv_header_network_name != null && iv_header_network_icon != null) {
            try {
                // Wi-Fi is checked before Ethernet, so a device reporting both shows Wi-Fi.
                if (NetworkUtils.isConnectedWifi(this)) {
                    tv_header_network_name.setText("Wi-Fi");
                    iv_header_network_icon.setImageResource(R.drawable.ic_wifi);
                } else if (NetworkUtils.isConnectedEthernet(this)) {
                    tv_header_network_name.setText("Ethernet");
                    iv_header_network_icon.setImageResource(R.drawable.ic_ethernet);
                } else {
                    tv_header_network_name.setText("Offline");
                    // Offline reuses the Wi-Fi icon; only the label tells it apart.
                    iv_header_network_icon.setImageResource(R.drawable.ic_wifi);
                }
            } catch (Exception e) {
                // If the network check throws, only the label changes and the icon keeps whatever
                // it showed before.
                tv_header_network_name.setText("Connected");
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Header info and counts are refreshed on every return to the screen, picking up changes
        // made elsewhere, such as a new user name or locks set in another screen.
        updateHeaderInfo();
        loadLockCounts(); // Refresh counts when returning to this screen
        // Removing first ensures a single clock chain; posting without it after repeated resumes
        // would stack several runnables each ticking every 30 seconds.
        clockHandler.removeCallbacks(clockRunnable);
        // Posted with no delay, so the time is shown at once rather than after the first 30
        // seconds.
        clockHandler.post(clockRunnable);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the clock while the screen is not in the foreground; onResume restarts it.
        clockHandler.removeCallbacks(clockRunnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also cleared on destroy so no posted runnable outlives the activity and touches its
        // views.
        clockHandler.removeCallbacks(clockRunnable);
    }

    @Override
    public int setLayoutResourceId() {
        // The layout returned here must hold the ids looked up in initViews; any it lacks stay
        // null and their features are skipped.
        return R.layout.activity_parental_control;
    }

    public Fragment getHomeFragment() {
        // Creates a new fragment on every call; nothing in this class keeps or reuses it.
        return new ParentalControlFragment();
    }

    @Override
    public int setAppCompat() {
        return AppCompat.COMPAT();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen at once and consumes the key, so the superclass never sees it.
        if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
