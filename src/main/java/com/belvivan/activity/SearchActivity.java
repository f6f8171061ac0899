/*
 * Implements a search screen over three catalogs: live channels, movies and series. A query comes
 * from the text field after a 350 ms pause in typing, from the IME search or Enter key, from a
 * suggestion chip, or from the launching intent's "text" extra. searchFn scans all three catalogs
 * from jsHelper on a three-thread pool, matching names as case-insensitive substrings after
 * collapsing whitespace. Each worker posts its matches to the main thread, where a search-number
 * check drops stale results and onSearchSectionComplete refreshes badges and the active tab. The
 * All tab shows the three lists as horizontal shelves, and each other tab shows one list in a
 * shared grid.
 */
package com.belvivan.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvivan.R;
import com.belvivan.Util.AppCompat;
import com.belvivan.Util.AppCompatActivity;
import com.belvivan.Util.ApplicationUtil;
import com.belvivan.Util.SharedPref;
import com.belvivan.Util.helper.DBHelper;
import com.belvivan.Util.helper.Helper;
import com.belvivan.Util.helper.JSHelper;
import com.belvivan.adapter.AdapterLiveTV;
import com.belvivan.adapter.AdapterMovieSearch;
import com.belvivan.adapter.AdapterSeriesSearch;
import com.belvivan.callback.Callback;
import com.belvivan.dialog.MicDialog;
import com.belvivan.ifSupported.IsRTL;
import com.belvivan.ifSupported.IsScreenshot;
import com.belvivan.ifSupported.IsStatusBar;
import com.belvivan.item.ItemSeries;
import com.belvivan.item.live.ItemLive;
import com.belvivan.item.movie.ItemMovies;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Overrides setLayoutResourceId and setAppCompat from its base class, and keeps every result list,
 * adapter and view state on the main thread.
 */
public class SearchActivity extends AppCompatActivity {
    /**
     * Request code for the microphone permission, set by the mic button and matched in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_RECORD_PERMISSION = 100;

    private DBHelper dbHelper;
    private Helper helper;
    private SharedPref sharedPref;
    private JSHelper jsHelper;
    private ImageView background;
    private EditText text_search;
    private ProgressBar progressBar;
    /**
     * Tab selector taken from the intent's "type" extra: "1", "2" and "3" open Live, Vod and
     * Series; any other value, including null, opens All.
     */
    private String contenttype = "0";

    // Unified view refs
    private LinearLayout btnTabAll, btnTabLive, btnTabVod, btnTabSerie;
    private TextView tvTabAllLabel, tvTabLiveLabel, tvTabVodLabel, tvTabSerieLabel;
    private TextView tvCountAll, tvCountLive, tvCountVod, tvCountSerie;
    private TextView tvSearchSummary;
    private LinearLayout layoutHeroInfo, layoutSuggestions;
    private ImageView ivFocusedIcon, ivHeroBackdrop;
    private TextView ivClear, ivMic;
    private NestedScrollView nsvShelves;

    /**
     * Per-section completion flags for the current search. searchFn sets all three false, and each
     * worker's main-thread post sets its own flag true. The progress bar hides only when all three
     * are true. The per-tab "not found" messages need their own flag, so a section still loading
     * shows neither results nor an empty message.
     */
    private Boolean asyncLive = false,asyncVod = false,asyncSerie = false;
    /**
     * Number of the current search; results posted by an older search are dropped.
     */
    private int searchId = 0;
    private TextView tvFocusedTitle, tvFocusedType, tvFocusedRating, tvFocusedActionHint;
    private LinearLayout list_live, list_vod, list_serie;
    private TextView tvShelfCountLive, tvShelfCountVod, tvShelfCountSerie;
    private TextView btnViewAllLive, btnViewAllVod, btnViewAllSerie;
    private RecyclerView recycle_live, recycle_vod, recycle_serie, recycleGrid;
    private FrameLayout emptyFrame;

    /**
     * Live matches for the current search, given to adapter. It is only cleared and refilled on
     * the main thread, and each change is followed by notifyDataSetChanged.
     */
    private final ArrayList<ItemLive> arrayList = new ArrayList<>();
    private AdapterLiveTV adapter;

    private final ArrayList<ItemMovies> arrayListMovie = new ArrayList<>();
    private AdapterMovieSearch adapterMovie;

    private final ArrayList<ItemSeries> arrayListSerie = new ArrayList<>();
    private AdapterSeriesSearch adapterSerie;

    /**
     * Read again on every section completion, so switching tabs while a search is running still
     * shows results as they arrive.
     */
    private int currentTab = 0; // 0 = All, 1 = Live, 2 = Vod, 3 = Serie

    /**
     * Debounce handler on the main looper. Each keystroke removes the pending searchRunnable and
     * reposts it, so only the last edit within 350 ms starts a search.
     */
    private final Handler searchHandler = new Handler(Looper.getMainLooper());
    /**
     * Bound once so the same Runnable instance can be passed to removeCallbacks; a new lambda per
     * post would never match and could not be cancelled.
     */
    private final Runnable searchRunnable = this::searchFn;
    private boolean isTvBox = false;

    @Override
    public int setLayoutResourceId() {
        return R.layout.activity_search;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // isLandscape is a Boolean, and comparing through Boolean.TRUE.equals treats null as
        // false.
        if(Boolean.TRUE.equals(Callback.isLandscape)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // Ifsupported Settings
        IsStatusBar.ifSupported(this);
        IsScreenshot.ifSupported(this);
        IsRTL.ifSupported(this);

        jsHelper = new JSHelper(this);
        sharedPref = new SharedPref(this);
        isTvBox = ApplicationUtil.isTvBox(this);

        Callback.isAppOpen = true;

        if (getIntent().hasExtra("type")) {
            contenttype = getIntent().getStringExtra("type");
        }

        // Order matters here. initViews assigns the fields that setupTabs, setupQuickSuggestions,
        // setupAdapters and setupSearchInput dereference. setupAdapters must also finish before
        // switchTab, so that updateViewsForCurrentTab has adapters to attach.
        initViews();
        setupTabs();
        setupQuickSuggestions();
        setupAdapters();
        setupSearchInput();

        // Background Rendering
        Glide.with(this).load(sharedPref.getHomeBackground()).centerCrop().placeholder(ApplicationUtil.openThemeBg(this)).into(background);
        findViewById(R.id.theme_bg).setBackgroundResource(ApplicationUtil.openThemeBg(this));

        // Determine opening tab from intent
        int startingTab = 0;
        if ("1".equals(contenttype)) startingTab = 1;
        else if ("2".equals(contenttype)) startingTab = 2;
        else if ("3".equals(contenttype)) startingTab = 3;

        // The tab is chosen before any initial query runs, so results land in the right layout as
        // each section completes.
        switchTab(startingTab);

        // Handle query passed with the intent
        if (getIntent().hasExtra("text")) {
            String initialQuery = getIntent().getStringExtra("text");
            if (initialQuery != null && !initialQuery.trim().isEmpty()) {
                // setText fires the TextWatcher, which posts a delayed search. searchFn below
                // removes that pending post first, so the query runs once, immediately.
                text_search.setText(initialQuery);
                text_search.setSelection(initialQuery.length());
                searchFn();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent != null) {
            if (intent.hasExtra("type")) {
                contenttype = intent.getStringExtra("type");
                int startingTab = 0;
                if ("1".equals(contenttype)) startingTab = 1;
                else if ("2".equals(contenttype)) startingTab = 2;
                else if ("3".equals(contenttype)) startingTab = 3;
                switchTab(startingTab);
            }
            if (intent.hasExtra("text")) {
                String initialQuery = intent.getStringExtra("text");
                if (initialQuery != null && !initialQuery.trim().isEmpty()) {
                    text_search.setText(initialQuery);
                    text_search.setSelection(initialQuery.length());
                    searchFn();
                }
            }
        }
    }

    /**
     * The null checks on ivMic, ivClear, layoutSuggestions, layoutHeroInfo and the view-all
     * buttons tolerate layouts without those views. Tabs, labels, count badges, recyclers,
     * progressBar and emptyFrame are used unchecked and must exist in activity_search.
     */
    private void initViews() {
        findViewById(R.id.iv_back_page).setOnClickListener(v -> onBackPressed());

        background = findViewById(R.id.background);
        ivHeroBackdrop = findViewById(R.id.iv_hero_backdrop);

        text_search = findViewById(R.id.text_search);
        ivClear = findViewById(R.id.iv_clear);
        ivMic = findViewById(R.id.iv_mic);

        // Custom Tab Views
        btnTabAll = findViewById(R.id.btn_tab_all);
        btnTabLive = findViewById(R.id.btn_tab_live);
        btnTabVod = findViewById(R.id.btn_tab_vod);
        btnTabSerie = findViewById(R.id.btn_tab_serie);

        tvTabAllLabel = findViewById(R.id.tv_tab_all_label);
        tvTabLiveLabel = findViewById(R.id.tv_tab_live_label);
        tvTabVodLabel = findViewById(R.id.tv_tab_vod_label);
        tvTabSerieLabel = findViewById(R.id.tv_tab_serie_label);

        tvCountAll = findViewById(R.id.tv_count_all);
        tvCountLive = findViewById(R.id.tv_count_live);
        tvCountVod = findViewById(R.id.tv_count_vod);
        tvCountSerie = findViewById(R.id.tv_count_serie);

        tvSearchSummary = findViewById(R.id.tv_search_summary);

        // Hero Banner Views
        layoutHeroInfo = findViewById(R.id.layout_hero_info);
        ivFocusedIcon = findViewById(R.id.iv_focused_icon);
        tvFocusedTitle = findViewById(R.id.tv_focused_title);
        tvFocusedType = findViewById(R.id.tv_focused_type);
        tvFocusedRating = findViewById(R.id.tv_focused_rating);
        tvFocusedActionHint = findViewById(R.id.tv_focused_action_hint);

        layoutSuggestions = findViewById(R.id.layout_suggestions);

        // Scrollable Content Shelves View Refs
        nsvShelves = findViewById(R.id.nsv_shelves);
        list_live = findViewById(R.id.list_live);
        list_vod = findViewById(R.id.list_vod);
        list_serie = findViewById(R.id.list_serie);
        tvShelfCountLive = findViewById(R.id.tv_shelf_count_live);
        tvShelfCountVod = findViewById(R.id.tv_shelf_count_vod);
        tvShelfCountSerie = findViewById(R.id.tv_shelf_count_serie);
        btnViewAllLive = findViewById(R.id.btn_view_all_live);
        btnViewAllVod = findViewById(R.id.btn_view_all_vod);
        btnViewAllSerie = findViewById(R.id.btn_view_all_serie);

        recycle_live = findViewById(R.id.recycle_live);
        recycle_vod = findViewById(R.id.recycle_vod);
        recycle_serie = findViewById(R.id.recycle_serie);

        // Filtered Category Grid View Refs
        recycleGrid = findViewById(R.id.recycle_grid);

        progressBar = findViewById(R.id.pb);
        emptyFrame = findViewById(R.id.fl_empty);

        // Mic & Clear Actions
        if (ivMic != null) {
            // The mic button only asks for permission; MicDialog opens from
            // onRequestPermissionsResult once the permission is granted.
            ivMic.setOnClickListener(view -> ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_PERMISSION));
        }

        if (ivClear != null) {
            ivClear.setOnClickListener(view -> {
                // Emptying the text also fires the TextWatcher, which cancels any pending
                // debounced search because the query is now shorter than two characters.
                text_search.setText("");
                clearResults();
                if (layoutSuggestions != null) {
                    layoutSuggestions.setVisibility(View.VISIBLE);
                }
                text_search.requestFocus();
            });
        }

        // See All Category Shortcut triggers
        if (btnViewAllLive != null) {
            // View-all buttons reuse the current results in the grid tab for that section; no new
            // search is started.
            btnViewAllLive.setOnClickListener(view -> switchTab(1));
        }
        if (btnViewAllVod != null) {
            btnViewAllVod.setOnClickListener(view -> switchTab(2));
        }
        if (btnViewAllSerie != null) {
            btnViewAllSerie.setOnClickListener(view -> switchTab(3));
        }
    }

    private void setupTabs() {
        btnTabAll.setOnClickListener(view -> switchTab(0));
        btnTabLive.setOnClickListener(view -> switchTab(1));
        btnTabVod.setOnClickListener(view -> switchTab(2));
        btnTabSerie.setOnClickListener(view -> switchTab(3));
    }

    /**
     * Expects 0 to 3. Any other index deselects every tab, and updateViewsForCurrentTab matches no
     * branch, leaving the content views unchanged.
     */
    private void switchTab(int index) {
        currentTab = index;

        // Toggle selections
        btnTabAll.setSelected(index == 0);
        btnTabLive.setSelected(index == 1);
        btnTabVod.setSelected(index == 2);
        btnTabSerie.setSelected(index == 3);

        // Highlight the selected tab label
        tvTabAllLabel.setTextColor(index == 0 ? Color.WHITE : 0xFFA9B7D0);
        tvTabLiveLabel.setTextColor(index == 1 ? Color.WHITE : 0xFFA9B7D0);
        tvTabVodLabel.setTextColor(index == 2 ? Color.WHITE : 0xFFA9B7D0);
        tvTabSerieLabel.setTextColor(index == 3 ? Color.WHITE : 0xFFA9B7D0);

        // Update UI view layouts based on active tab
        updateViewsForCurrentTab();
    }

    /**
     * Each chip's own text becomes the query and is searched at once. The debounced post queued by
     * setText is removed at the start of searchFn.
     */
    private void setupQuickSuggestions() {
        int[] chipIds = {
                R.id.chip_action, R.id.chip_comedy, R.id.chip_sports,
                R.id.chip_drama, R.id.chip_news, R.id.chip_horror,
                R.id.chip_animation, R.id.chip_scifi, R.id.chip_4k
        };
        for (int id : chipIds) {
            TextView chip = findViewById(id);
            if (chip != null) {
                // chip is a fresh local in each loop pass, so each listener reads the text of its
                // own chip.
                chip.setOnClickListener(v -> {
                    String query = chip.getText().toString();
                    text_search.setText(query);
                    text_search.setSelection(query.length());
                    searchFn();
                });
            }
        }
    }

    private void setupSearchInput() {
        text_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Trimming keeps whitespace from counting toward the two-character minimum. For
                // example, "  a " becomes "a" with length 1 and takes the clearing branch.
                String query = charSequence != null ? charSequence.toString().trim() : "";

                // Toggle clear icon visibility
                if (ivClear != null) {
                    ivClear.setVisibility(query.isEmpty() ? View.GONE : View.VISIBLE);
                }

                // Always cancelled first. Typing "abc" quickly posts, removes and reposts, so one
                // search runs 350 ms after the "c".
                searchHandler.removeCallbacks(searchRunnable);
                if (query.length() >= 2) {
                    if (layoutSuggestions != null) {
                        layoutSuggestions.setVisibility(View.GONE);
                    }
                    searchHandler.postDelayed(searchRunnable, 350);
                } else {
                    // Below two characters, results are hidden and the suggestion chips return in
                    // place of the shelves.
                    clearResults();
                    if (layoutSuggestions != null) {
                        layoutSuggestions.setVisibility(View.VISIBLE);
                    }
                    if (tvSearchSummary != null) {
                        tvSearchSummary.setText("Type to search");
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {}
        });

        // Search or Enter runs the query without waiting for the debounce and hides the keyboard.
        // It returns true for these keys even when the query is too short, so the key is always
        // consumed.
        text_search.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                    (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                searchHandler.removeCallbacks(searchRunnable);
                String query = text_search.getText().toString().trim();
                if (query.length() >= 2) {
                    searchFn();
                    text_search.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(text_search.getWindowToken(), 0);
                    }
                }
                return true;
            }
            return false;
        });
    }

    /**
     * The three shelves get horizontal linear managers here. recycleGrid gets its layout manager
     * only in updateViewsForCurrentTab, before a grid tab shows it.
     */
    private void setupAdapters() {
        // Initialize horizontal linear layout for Live Shelf
        LinearLayoutManager liveLayoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        recycle_live.setLayoutManager(liveLayoutManager);
        recycle_live.setItemAnimator(new DefaultItemAnimator());
        recycle_live.setHasFixedSize(true);
        recycle_live.setNestedScrollingEnabled(false);

        // Initialize horizontal linear layout for Vod Shelf
        LinearLayoutManager vodLayoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        recycle_vod.setLayoutManager(vodLayoutManager);
        recycle_vod.setItemAnimator(new DefaultItemAnimator());
        recycle_vod.setHasFixedSize(true);
        recycle_vod.setNestedScrollingEnabled(false);

        // Initialize horizontal linear layout for Series Shelf
        LinearLayoutManager serieLayoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        recycle_serie.setLayoutManager(serieLayoutManager);
        recycle_serie.setItemAnimator(new DefaultItemAnimator());
        recycle_serie.setHasFixedSize(true);
        recycle_serie.setNestedScrollingEnabled(false);

        // Filtered view grid (span count is set on tab switch)
        recycleGrid.setItemAnimator(new DefaultItemAnimator());
        recycleGrid.setHasFixedSize(true);

        // The adapters must be created after the shelf layout managers are set, because the live
        // adapter is built with recycle_live's layout manager.
        setAdapterToListview();
        setAdapterToListviewMovie();
        setAdapterToListviewSerie();
    }

    /**
     * Empties all three lists, zeroes the badges and hides shelves, grid, empty view and hero
     * banner. It does not touch searchId or the completion flags.
     */
    private void clearResults() {
        arrayList.clear();
        arrayListMovie.clear();
        arrayListSerie.clear();

        if (adapter != null) adapter.notifyDataSetChanged();
        if (adapterMovie != null) adapterMovie.notifyDataSetChanged();
        if (adapterSerie != null) adapterSerie.notifyDataSetChanged();

        updateCountBadges();

        // Hide all views
        list_live.setVisibility(View.GONE);
        list_vod.setVisibility(View.GONE);
        list_serie.setVisibility(View.GONE);
        recycleGrid.setVisibility(View.GONE);
        emptyFrame.setVisibility(View.GONE);
        if (layoutHeroInfo != null) {
            layoutHeroInfo.setVisibility(View.GONE);
        }
    }

    /**
     * Runs one search. It clears the old results, starts three catalog scans, and lets each scan
     * post its own section back to the main thread as it finishes.
     */
    private void searchFn() {
        searchHandler.removeCallbacks(searchRunnable);
        String query = text_search.getText().toString().trim();
        // Same two-character minimum as the TextWatcher and the editor action, checked again
        // because the chips and intents call this method directly.
        if (query.length() < 2) return;

        // Reset before the workers start, so onSearchSectionComplete waits for all three sections
        // of this search before hiding the progress bar.
        asyncLive = false;
        asyncVod = false;
        asyncSerie = false;

        // Reset View states
        emptyFrame.setVisibility(View.GONE);
        if (layoutSuggestions != null) {
            layoutSuggestions.setVisibility(View.GONE);
        }
        progressBar.setVisibility(View.VISIBLE);

        // Old results are cleared immediately, so they do not linger while the new scans run.
        arrayList.clear();
        arrayListMovie.clear();
        arrayListSerie.clear();
        if (adapter != null) adapter.notifyDataSetChanged();
        if (adapterMovie != null) adapterMovie.notifyDataSetChanged();
        if (adapterSerie != null) adapterSerie.notifyDataSetChanged();
        // Each post compares its captured id with searchId. For example, search 5 starts, the user
        // types, and search 6 starts; search 5's late results see searchId 6 and are dropped.
        final int id = ++searchId;

        // The query and every item name go through the same normalization: whitespace runs
        // collapse to one space, then trim, then lowercase. So "star  wars" becomes "star wars",
        // which matches "STAR WARS: Episode".
        String searchText = normalizeString(query).toLowerCase();
        // A new three-thread pool per search lets the three catalogs be scanned concurrently.
        // Results go back through a main-looper handler because the lists, adapters and views are
        // only touched on the main thread.
        ExecutorService executorService = Executors.newFixedThreadPool(3);
        Handler handler = new Handler(Looper.getMainLooper());

        // Search Live
        executorService.execute(() -> {
            ArrayList<ItemLive> tempList = new ArrayList<>();
            try {
                ArrayList<ItemLive> allLive = jsHelper.getLive("", false, 0);
                if (allLive != null) {
                    for (ItemLive item : allLive) {
                        String name = normalizeString(item.getName());
                        if (name != null && name.toLowerCase().contains(searchText)) {
                            tempList.add(item);
                        }
                    }
                }
            } catch (Exception e) {
                // A failure in loading or filtering leaves this section empty but still posts. The
                // flag still turns true, so the progress bar can hide.
                e.printStackTrace();
            }
            handler.post(() -> {
                // Stale results from an older search are discarded before they can change the
                // lists or the flags.
                if (id != searchId) return;
                arrayList.clear();
                arrayList.addAll(tempList);
                asyncLive = true;
                if (adapter != null) adapter.notifyDataSetChanged();
                onSearchSectionComplete();
            });
        });

        // Search Movie
        executorService.execute(() -> {
            ArrayList<ItemMovies> tempList = new ArrayList<>();
            try {
                ArrayList<ItemMovies> allMovies = jsHelper.getMovies("");
                if (allMovies != null) {
                    for (ItemMovies item : allMovies) {
                        String name = normalizeString(item.getName());
                        if (name != null && name.toLowerCase().contains(searchText)) {
                            tempList.add(item);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            handler.post(() -> {
                if (id != searchId) return;
                arrayListMovie.clear();
                arrayListMovie.addAll(tempList);
                asyncVod = true;
                if (adapterMovie != null) adapterMovie.notifyDataSetChanged();
                onSearchSectionComplete();
            });
        });

        // Search Series
        executorService.execute(() -> {
            ArrayList<ItemSeries> tempList = new ArrayList<>();
            try {
                ArrayList<ItemSeries> allSeries = jsHelper.getSeries("");
                if (allSeries != null) {
                    for (ItemSeries item : allSeries) {
                        String name = normalizeString(item.getName());
                        if (name != null && name.toLowerCase().contains(searchText)) {
                            tempList.add(item);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            handler.post(() -> {
                if (id != searchId) return;
                arrayListSerie.clear();
                arrayListSerie.addAll(tempList);
                asyncSerie = true;
                if (adapterSerie != null) adapterSerie.notifyDataSetChanged();
                onSearchSectionComplete();
            });
        });

        // Let the pool threads end once the queued searches are done
        executorService.shutdown();
    }
    /**
     * Called once per finished section, so badges and the active tab fill in progressively. Only
     * after all three sections finish does the progress bar hide and, with zero matches in total,
     * the not-found message appear.
     */
    private void onSearchSectionComplete() {
        updateCountBadges();
        updateViewsForCurrentTab();
        if(asyncLive && asyncVod && asyncSerie){
            progressBar.setVisibility(View.GONE);
            int totalResults = arrayList.size() + arrayListMovie.size() + arrayListSerie.size();
            if (totalResults == 0) {
                showEmptyState(getString(R.string.err_no_data_found));
            }
        }
    }

    /**
     * Tab badges hide at zero, while shelf badges always show their number. For example, 3 live, 5
     * movies and 0 series shows All 8, hides the Series badge, and sets the summary to "Found 8
     * results".
     */
    private void updateCountBadges() {
        int liveCount = arrayList.size();
        int vodCount = arrayListMovie.size();
        int serieCount = arrayListSerie.size();
        int totalCount = liveCount + vodCount + serieCount;

        // Tab indicators
        tvCountLive.setText(String.valueOf(liveCount));
        tvCountLive.setVisibility(liveCount > 0 ? View.VISIBLE : View.GONE);

        tvCountVod.setText(String.valueOf(vodCount));
        tvCountVod.setVisibility(vodCount > 0 ? View.VISIBLE : View.GONE);

        tvCountSerie.setText(String.valueOf(serieCount));
        tvCountSerie.setVisibility(serieCount > 0 ? View.VISIBLE : View.GONE);

        tvCountAll.setText(String.valueOf(totalCount));
        tvCountAll.setVisibility(totalCount > 0 ? View.VISIBLE : View.GONE);

        // Shelf category badges
        tvShelfCountLive.setText(String.valueOf(liveCount));
        tvShelfCountVod.setText(String.valueOf(vodCount));
        tvShelfCountSerie.setText(String.valueOf(serieCount));

        // Update summary text
        if (text_search.getText().toString().trim().length() >= 2) {
            tvSearchSummary.setText("Found " + totalCount + " results");
        } else {
            tvSearchSummary.setText("Type to search");
        }
    }

    /**
     * One recycleGrid serves tabs 1 to 3, with a different adapter swapped in for each. Tab 0
     * reattaches each adapter to its own shelf, because a grid tab may have moved one of them onto
     * recycleGrid.
     */
    private void updateViewsForCurrentTab() {
        if (currentTab == 0) { // --- ALL CATEGORIES ---
            recycleGrid.setVisibility(View.GONE);
            nsvShelves.setVisibility(View.VISIBLE);

            // Assign adapters to individual shelf lists
            recycle_live.setAdapter(adapter);
            recycle_vod.setAdapter(adapterMovie);
            recycle_serie.setAdapter(adapterSerie);

            // Refresh data on all adapters
            if (adapter != null) adapter.notifyDataSetChanged();
            if (adapterMovie != null) adapterMovie.notifyDataSetChanged();
            if (adapterSerie != null) adapterSerie.notifyDataSetChanged();

            // Show only shelves that have results
            list_live.setVisibility(arrayList.size() > 0 ? View.VISIBLE : View.GONE);
            list_vod.setVisibility(arrayListMovie.size() > 0 ? View.VISIBLE : View.GONE);
            list_serie.setVisibility(arrayListSerie.size() > 0 ? View.VISIBLE : View.GONE);

            // Check empty global condition
            if (asyncLive && asyncVod && asyncSerie && arrayList.isEmpty() && arrayListMovie.isEmpty() && arrayListSerie.isEmpty()) {
                showEmptyState(getString(R.string.err_no_data_found));
            } else {
                emptyFrame.setVisibility(View.GONE);
            }

        } else if (currentTab == 1) { // --- LIVE TV ---
            nsvShelves.setVisibility(View.GONE);
            int spanCount = getLiveGridSpan();
            // A new GridLayoutManager is built on every call, including each section completion.
            // The span is recomputed from the current screen width each time.
            recycleGrid.setLayoutManager(new GridLayoutManager(this, spanCount));
            recycleGrid.setAdapter(adapter);
            if (adapter != null) adapter.notifyDataSetChanged();

            if (arrayList.size() > 0) {
                recycleGrid.setVisibility(View.VISIBLE);
                emptyFrame.setVisibility(View.GONE);
            } else {
                // While the live section is still loading, the grid and the empty view keep
                // whatever visibility they already had.
                if (asyncLive) {
                    recycleGrid.setVisibility(View.GONE);
                    showEmptyState("No live channels found");
                }
            }

        } else if (currentTab == 2) { // --- VOD ---
            nsvShelves.setVisibility(View.GONE);
            int spanCount = getMediaGridSpan();
            recycleGrid.setLayoutManager(new GridLayoutManager(this, spanCount));
            recycleGrid.setAdapter(adapterMovie);
            if (adapterMovie != null) adapterMovie.notifyDataSetChanged();

            if (arrayListMovie.size() > 0) {
                recycleGrid.setVisibility(View.VISIBLE);
                emptyFrame.setVisibility(View.GONE);
            } else {
                if (asyncVod) {
                    recycleGrid.setVisibility(View.GONE);
                    showEmptyState("No movies found");
                }
            }

        } else if (currentTab == 3) { // --- SERIES ---
            nsvShelves.setVisibility(View.GONE);
            int spanCount = getMediaGridSpan();
            recycleGrid.setLayoutManager(new GridLayoutManager(this, spanCount));
            recycleGrid.setAdapter(adapterSerie);
            if (adapterSerie != null) adapterSerie.notifyDataSetChanged();

            if (arrayListSerie.size() > 0) {
                recycleGrid.setVisibility(View.VISIBLE);
                emptyFrame.setVisibility(View.GONE);
            } else {
                if (asyncSerie) {
                    recycleGrid.setVisibility(View.GONE);
                    showEmptyState("No series found");
                }
            }
        }
    }

    /**
     * Column count for live channels by current width in dp. For example, 960 gives 8, 750 gives
     * 7, 600 gives 5 and 411 gives 4.
     */
    private int getLiveGridSpan() {
        int widthDp = getResources().getConfiguration().screenWidthDp;
        if (widthDp >= 900) return 8;
        if (widthDp >= 700) return 7;
        if (widthDp >= 500) return 5;
        return 4;
    }

    /**
     * Column count for movie and series grids, one or two fewer than live at each width. For
     * example, 960 gives 7, 750 gives 6, 600 gives 4 and 360 gives 3.
     */
    private int getMediaGridSpan() {
        int widthDp = getResources().getConfiguration().screenWidthDp;
        if (widthDp >= 900) return 7;
        if (widthDp >= 700) return 6;
        if (widthDp >= 500) return 4;
        return 3;
    }

    /**
     * Clears emptyFrame before inflating, so repeated calls for the same search leave exactly one
     * message view. The view is inflated with attachToRoot false and then added explicitly.
     */
    private void showEmptyState(String message) {
        emptyFrame.setVisibility(View.VISIBLE);
        emptyFrame.removeAllViews();
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            View emptyView = inflater.inflate(R.layout.layout_empty, emptyFrame, false);
            TextView tvEmptyMsg = emptyView.findViewById(R.id.tv_empty_msg);
            if (tvEmptyMsg != null) {
                tvEmptyMsg.setText(message);
            }
            emptyFrame.addView(emptyView);
        }
    }

    /**
     * Show focus metadata in the hero banner
     */
    private void showSpotlight(String title, String typeStr, String ratingStr, String imageUrl, int iconRes, int bgRes) {
        // Does nothing when the layout has no hero banner, so focus changes are harmless there.
        if (layoutHeroInfo == null) return;
        layoutHeroInfo.setVisibility(View.VISIBLE);

        tvFocusedTitle.setText(title != null ? title : "");
        // typeStr is set without a null check; every caller passes a literal label.
        tvFocusedType.setText(typeStr);
        tvFocusedType.setBackgroundResource(bgRes);
        ivFocusedIcon.setImageResource(iconRes);

        // Handle Star Rating visibility
        if (ratingStr != null && !ratingStr.trim().isEmpty() && !ratingStr.equals("0") && !ratingStr.equals("0.0")) {
            tvFocusedRating.setVisibility(View.VISIBLE);
            tvFocusedRating.setText("★ " + ratingStr);
        } else {
            tvFocusedRating.setVisibility(View.GONE);
        }

        // Render focused cover / poster backdrop with cross-fade transition
        if (imageUrl != null && !imageUrl.isEmpty() && ivHeroBackdrop != null) {
            Glide.with(this)
                    .load(imageUrl)
                    .transition(DrawableTransitionOptions.withCrossFade(250))
                    .centerCrop()
                    .into(ivHeroBackdrop);
        }
    }

    /**
     * Builds the live adapter once; later calls only refresh it. A click stores the clicked
     * position and a copy of every live result in Callback's static fields before starting
     * PlayerLiveActivity with the channel's category id.
     */
    public void setAdapterToListview() {
        if (adapter == null) {
            adapter = new AdapterLiveTV(this, arrayList, recycle_live.getLayoutManager(), (channel, position) -> {
                Intent intent = new Intent(this, PlayerLiveActivity.class);
                Callback.playPosLive = position;
                intent.putExtra("cat_id", arrayList.get(position).getCategory_id());
                if (!Callback.arrayListLive.isEmpty()){
                    Callback.arrayListLive.clear();
                }
                Callback.arrayListLive.addAll(arrayList);
                startActivity(intent);
            });

            // Only gaining focus updates the banner; losing focus leaves the last spotlight in
            // place.
            adapter.setFocusListener((channel, position, isFocused, holder) -> {
                if (isFocused) {
                    showSpotlight(channel.getName(), "LIVE TV", null, channel.getStreamIcon(), R.drawable.ic_direct, R.drawable.bg_live_badge);
                }
            });

            recycle_live.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    public void setAdapterToListviewMovie() {
        if (adapterMovie == null) {
            // Clicks open DetailsMovieActivity after 200 ms. The extras are read from
            // arrayListMovie at the clicked position when the delay ends.
            adapterMovie = new AdapterMovieSearch(this, arrayListMovie, (movie, position, holder) -> new Handler(Looper.getMainLooper()).postDelayed(() -> {
                Intent intent = new Intent(this, DetailsMovieActivity.class);
                intent.putExtra("stream_id", arrayListMovie.get(position).getStreamID());
                intent.putExtra("stream_name", arrayListMovie.get(position).getName());
                intent.putExtra("stream_icon", arrayListMovie.get(position).getStreamIcon());
                intent.putExtra("tmdb", arrayListMovie.get(position).getTmdb_id());
                intent.putExtra("stream_rating", arrayListMovie.get(position).getRating());
                intent.putExtra("container_extension", arrayListMovie.get(position).getContainer_extension());
                startActivity(intent);
            }, 200));

            adapterMovie.setFocusListener((movie, position, isFocused, holder) -> {
                if (isFocused) {
                    showSpotlight(movie.getName(), "MOVIE", movie.getRating(), movie.getStreamIcon(), R.drawable.ic_movie, R.drawable.bg_badge_movie);
                }
            });

            recycle_vod.setAdapter(adapterMovie);
        } else {
            adapterMovie.notifyDataSetChanged();
        }
    }

    public void setAdapterToListviewSerie() {
        if (adapterSerie == null) {
            // Clicks open DetailsSeriesActivity after 200 ms. The id, name, rating and cover
            // extras are read from arrayListSerie at the clicked position when the delay ends.
            adapterSerie = new AdapterSeriesSearch(this, arrayListSerie, (series, position, holder) -> new Handler(Looper.getMainLooper()).postDelayed(() -> {
                Intent intent = new Intent(this, DetailsSeriesActivity.class);
                intent.putExtra("series_id", arrayListSerie.get(position).getSeriesID());
                intent.putExtra("series_name", arrayListSerie.get(position).getName());
                intent.putExtra("series_rating", arrayListSerie.get(position).getRating());
                intent.putExtra("series_cover", arrayListSerie.get(position).getCover());
                startActivity(intent);
            }, 200));

            adapterSerie.setFocusListener((series, position, isFocused, holder) -> {
                if (isFocused) {
                    showSpotlight(series.getName(), "SERIES", series.getRating(), series.getCover(), R.drawable.ic_playlist, R.drawable.bg_badge_series);
                }
            });

            recycle_serie.setAdapter(adapterSerie);
        } else {
            adapterSerie.notifyDataSetChanged();
        }
    }

    /**
     * Returns "" for null and never returns null. For example, "  Star\t\nWars  " becomes "Star
     * Wars".
     */
    public static String normalizeString(String input) {
        if (input == null) return "";
        input = input.replaceAll("\\s+", " ");
        return input.trim();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only one permission is requested, so only grantResults[0] is checked. An empty result
        // array, as when the request is interrupted, is treated as a denial.
        if (requestCode == REQUEST_RECORD_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                new MicDialog(this).show();
            } else {
                Toast.makeText(this, "Permission Denied!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public int setAppCompat() {
        return AppCompat.COMPAT();
    }

    @Override
    public void onDestroy() {
        // Cancels any pending debounced search so searchFn cannot run after the activity is
        // destroyed.
        searchHandler.removeCallbacks(searchRunnable);
        try {
            if (dbHelper != null) dbHelper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
