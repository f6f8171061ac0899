/*
 * Lists live channels in a grid beside a category rail and previews the focused channel in a hero
 * panel. On open it either fetches categories, puts Favourite and Recent rows ahead of them and
 * selects the first server category, or, when started with an item_id extra, hides the rail and
 * loads that category at once. getData fetches the selected category's channels into arrayListAll,
 * then copies them into the displayed list 25 rows at a time as the grid scrolls. For Favourite
 * and Recent it first reads their ids from the local database on a worker thread. Category taps
 * and the filter dialog's callback go through recreate_data, which resets the paging state before
 * loading again, and a channel click opens the built-in player or an external video app.
 */
package com.belvivan.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvivan.R;
import com.belvivan.Util.AdManagerInter;
import com.belvivan.Util.AppCompat;
import com.belvivan.Util.AppCompatActivity;
import com.belvivan.Util.ApplicationUtil;
import com.belvivan.Util.PreferenceManager;
import com.belvivan.Util.SharedPref;
import com.belvivan.Util.helper.JSHelper;
import com.belvivan.Util.recycler.EndlessRecyclerViewScrollListener;
import com.belvivan.adapter.AdapterLiveCategory;
import com.belvivan.adapter.AdapterLiveTV;
import com.belvivan.asyncTask.GetCategory;
import com.belvivan.asyncTask.GetLive;
import com.belvivan.callback.Callback;
import com.belvivan.database.AppDatabase;
import com.belvivan.database.Category;
import com.belvivan.database.Favorite;
import com.belvivan.database.History;
import com.belvivan.database.Recent;
import com.belvivan.dialog.FilterDialog;
import com.belvivan.dialog.MicDialog;
import com.belvivan.ifSupported.IsRTL;
import com.belvivan.ifSupported.IsScreenshot;
import com.belvivan.ifSupported.IsStatusBar;
import com.belvivan.interfaces.GetCategoryListener;
import com.belvivan.interfaces.GetLiveListener;
import com.belvivan.item.live.ItemLive;
import com.belvivan.view.NSoftsProgressDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.facebook.shimmer.ShimmerFrameLayout;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LiveTvActivity extends AppCompatActivity {

    private FrameLayout frameLayout;
    /**
     * Rows bound to the grid; it grows one 25-row page at a time from arrayListAll, and the click
     * handler and setEmpty both read it.
     */
    private ArrayList<ItemLive> arrayList;
    private AdapterLiveTV adapter;
    private RecyclerView rv;
    private NSoftsProgressDialog progressDialog;
    private ProgressBar progressBar, pb;
    private ArrayList<Category> arrayListCat;
    private AdapterLiveCategory adapter_category;
    private RecyclerView rv_cat;
    private GetLive loadLive;
    /**
     * isOver stops further paging and also makes GetLive's onEnd drop a result while recreate_data
     * switches categories. isScroll makes setAdapterToListview insert a range instead of
     * refreshing everything. isLoading stops onLoadMore from starting a second page before the
     * current one is added.
     */
    private Boolean isOver = false, isScroll = false, isLoading = false;
    /**
     * Next page to copy from arrayListAll, counted from 1; page n covers indexes (n-1)*25 through
     * n*25-1.
     */
    private int page = 1;
    /**
     * Selected category id as text; "0" and "-1" are the Favourite and Recent rows. Before
     * categories arrive, "0" also means nothing is chosen yet, and getDataCat then puts in the
     * first server category.
     */
    private String cat_id = "0";
    /**
     * Every channel of the current category, filled by GetLive and cleared on each category
     * change; while it is empty, getData fetches instead of paging.
     */
    private final ArrayList<ItemLive> arrayListAll = new ArrayList<>();
    private SharedPref sharedPref;
    private ImageView background;
    /**
     * True for Favourite and Recent; while it is set, onLoadMore does nothing.
     */
    private Boolean is_fav = false;
    /**
     * Index of the selected row in arrayListCat; 2 is the first server category, because the two
     * extra rows sit at 0 and 1.
     */
    private int pos = 1;
    /**
     * Set when the screen opens for a single category by item_id: it hides the rail, gives the
     * grid 7 columns instead of 5 and loads channels without fetching categories.
     */
    private boolean isGrid = false;
    /**
     * Runs the favourite and recent database reads off the main thread.
     */
    private final ExecutorService executorService = Executors.newFixedThreadPool(4);
    private JSHelper jsHelper;
    /**
     * Favourite and recent history rows; their ids go to every GetLive call, whatever the
     * category.
     */
    private final ArrayList<History> favorite = new ArrayList<>();
    private final ArrayList<History> recent = new ArrayList<>();
    private Boolean favoritesLoaded = false;
    private Boolean recentsLoaded = false;
    private AppDatabase db;
    /**
     * Row last clicked; onResume redraws it.
     */
    private int currentPos = 0;
    private static final int REQUEST_RECORD_PERMISSION = 100;
    private ShimmerFrameLayout shimmerLive;
    private View layoutHeroInfo;
    private TextView tvFocusedTitle;
    private TextView tvFocusedRating;
    private TextView tvFocusedCategory;
    private TextView tvLiveCount;
    private ImageView ivHeroBackdrop;
    private TextView subTitle;

    private View llCatRail;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Boolean.TRUE.equals(Callback.isLandscape)) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        jsHelper = new JSHelper(this);
        sharedPref = new SharedPref(this);
        IsStatusBar.ifSupported(this);
        IsScreenshot.ifSupported(this);
        IsRTL.ifSupported(this);

        // Views are null-checked before each use in this class, so the layout may leave any of
        // them out.
        background = findViewById(R.id.background);
        ivHeroBackdrop = findViewById(R.id.iv_hero_backdrop);
        subTitle = findViewById(R.id.tv_page_sub_title);
        tvLiveCount = findViewById(R.id.tv_live_count);
        layoutHeroInfo = findViewById(R.id.layout_hero_info);
        tvFocusedTitle = findViewById(R.id.tv_focused_title);
        tvFocusedRating = findViewById(R.id.tv_focused_rating);
        tvFocusedCategory = findViewById(R.id.tv_focused_category);
        
        shimmerLive = findViewById(R.id.shimmer_live);
        llCatRail = findViewById(R.id.ll_cat_rail);
        progressBar = findViewById(R.id.progress_bar);

        // The same live-card image fills the page background and the hero backdrop until a focused
        // channel supplies its own icon.
        String url = sharedPref.getHomeBackground("/lives.jpg");
        String liveUrl = sharedPref.getHomeCardBackground("live", url);
        if (background != null) Glide.with(this).load(liveUrl).centerCrop().into(background);
        loadHeroBackdrop(liveUrl);

        View themeBg = findViewById(R.id.theme_bg);
        if (themeBg != null) themeBg.setBackgroundResource(ApplicationUtil.openThemeBg(this));
        
        View backPage = findViewById(R.id.iv_back_page);
        if (backPage != null) backPage.setOnClickListener(v -> onBackPressed());

        new AdManagerInter(this);
        progressDialog = new NSoftsProgressDialog(this);
        progressDialog.setCancelable(false);

        arrayList = new ArrayList<>();
        arrayListCat = new ArrayList<>();
        rv_cat = findViewById(R.id.rv_cat);
        TextView tv_page_title = findViewById(R.id.tv_page_title);
        if (tv_page_title != null) tv_page_title.setVisibility(View.GONE);
        String language = PreferenceManager.getLanguage(this);

        // An item_id extra opens one category directly. isGrid must be set here, before the grid's
        // span count is read from it further down.
        if (getIntent().hasExtra("item_id")) {
            int id = getIntent().getIntExtra("item_id", 0);
            cat_id = id + "";
            if (llCatRail != null) llCatRail.setVisibility(View.GONE);
            else if (rv_cat != null) rv_cat.setVisibility(View.GONE);
            if (subTitle != null) {
                subTitle.setVisibility(View.VISIBLE);
                // For Arabic the name is shown as " / name /"; for other languages it is shown
                // bare.
                subTitle.setText(((language.equals("ar")) ? " / " : "") + getIntent().getStringExtra("item_name") + ((language.equals("ar")) ? " /" : ""));
            }
            isGrid = true;
        }

        pb = findViewById(R.id.pb);
        frameLayout = findViewById(R.id.fl_empty);

        View ivMic = findViewById(R.id.iv_mic);
        // A tap asks for RECORD_AUDIO; onRequestPermissionsResult opens MicDialog once it is
        // granted.
        if (ivMic != null) ivMic.setOnClickListener(v -> ActivityCompat.requestPermissions(LiveTvActivity.this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_PERMISSION));

        View ivSearch = findViewById(R.id.iv_search);
        if (ivSearch != null) ivSearch.setOnClickListener(view -> {
            Intent intent = new Intent(LiveTvActivity.this, SearchActivity.class);
            intent.putExtra("text", "");
            intent.putExtra("type", "1");
            startActivity(intent);
        });
        
        View ivFilter = findViewById(R.id.iv_filter);
        // When the filter dialog calls back, the current row pos is reloaded. In item_id mode
        // arrayListCat is empty, so cat_id keeps the id it was given.
        if (ivFilter != null) ivFilter.setOnClickListener(view -> new FilterDialog(LiveTvActivity.this, 1, () -> new Handler().postDelayed(() -> recreate_data(pos), 0)));

        rv = findViewById(R.id.rv);
        if (rv != null) {
            rv.requestFocus();
            final GridLayoutManager layoutManager = new GridLayoutManager(LiveTvActivity.this, isGrid ? 7 : 5);
            rv.setLayoutManager(layoutManager);
            rv.setItemAnimator(new DefaultItemAnimator());
            rv.setHasFixedSize(true);
            rv.setItemViewCacheSize(20);
            rv.addOnScrollListener(new EndlessRecyclerViewScrollListener(layoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount) {
                    // The listener's own page and count are ignored; paging runs on the field
                    // page. Nothing loads for Favourite or Recent, after an empty result, or while
                    // a page is still pending.
                    if (Boolean.FALSE.equals(is_fav) && Boolean.FALSE.equals(isOver) && Boolean.FALSE.equals(isLoading)) {
                        isLoading = true;
                        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
                        // isScroll is set so that setAdapterToListview inserts only the new range
                        // instead of refreshing the whole grid.
                        new Handler().postDelayed(() -> { isScroll = true; getData(); }, 0);
                    }
                }
            });
        }

        if (this.rv_cat != null) {
            LinearLayoutManager layoutManager_cat = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
            rv_cat.setLayoutManager(layoutManager_cat);
            rv_cat.setItemAnimator(new DefaultItemAnimator());
            rv_cat.setHasFixedSize(true);
        }

        // Without item_id, categories load first and setAdapterToCatListview then calls getData;
        // with it, channels load straight away.
        if (!isGrid) new Handler().postDelayed(this::getDataCat, 0);
        else new Handler().postDelayed(this::getData, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The else belongs to the inner if, so the toast shows only for this request code, when
        // permission was refused or the result array is empty.
        if (requestCode == REQUEST_RECORD_PERMISSION) if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) new MicDialog(this).show();
        else Toast.makeText(LiveTvActivity.this, "Permission Denied!", Toast.LENGTH_SHORT).show();
    }

    /**
     * Fetches type-1 categories and builds the rail with the two extra rows at indexes 0 and 1,
     * ahead of the server list. An empty or failed response shows the empty panel instead.
     */
    private void getDataCat() {
        new GetCategory(this, 1, new GetCategoryListener() {
            @Override
            public void onStart() {
                if (progressDialog != null) progressDialog.show();
            }
            @Override
            public void onEnd(String success, ArrayList<Category> arrayListCategory) {
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                if (success.equals("1")) {
                    if (arrayListCategory.isEmpty()) setEmpty();
                    else {
                        arrayListCat.add(new Category(0, getString(R.string.favourite), 1, 0, ""));
                        arrayListCat.add(new Category(-1, getString(R.string.recent), 1, 0, ""));
                        arrayListCat.addAll(arrayListCategory);
                        // Only the default id is replaced. Server ids [12, 15] give rows
                        // Favourite, Recent, 12, 15 and cat_id "12", which matches row 2, selected
                        // next.
                        if (cat_id.equals("0")) cat_id = arrayListCategory.get(0).getCategory_id() + "";
                        setAdapterToCatListview();
                    }
                } else setEmpty();
            }
        }).execute();
    }

    /**
     * Two-stage loader that calls itself. While arrayListAll is empty it fetches the category's
     * channels, reading favourite or recent ids first when needed, and calls itself again once
     * rows arrive. Once arrayListAll is filled, it copies the next 25-row page into arrayList and
     * refreshes the grid.
     */
    private void getData() {
        if (arrayListAll.size() == 0) {
            // favoritesLoaded and recentsLoaded are set after the first read of their table and are not
            // cleared here. Without them, an empty favourites or recents table would leave its
            // list at 0, and every pass would start another database read.
            if ((cat_id.equals("0") && !favoritesLoaded) || (cat_id.equals("-1") && !recentsLoaded)) {
                if (cat_id.equals("0")) {
                    is_fav = true;
                    executorService.execute(this::loadFavoritesAsync);
                }
                if (cat_id.equals("-1")) {
                    is_fav = true;
                    executorService.execute(this::loadRecentsAsync);
                }
            } else {
                // Both id arrays are passed for every category; an array is empty while its table
                // has not been read.
                loadLive = new GetLive(this, page, cat_id, extractIds(favorite), extractIds(recent), new GetLiveListener() {
                    @Override
                    public void onStart() {
                        // The shimmer shows only over a blank grid, so rows already on screen are
                        // not covered.
                        if (arrayList.isEmpty()) {
                            if (shimmerLive != null) { shimmerLive.setVisibility(View.VISIBLE); shimmerLive.startShimmer(); }
                            else if (pb != null) pb.setVisibility(View.VISIBLE);
                            if (frameLayout != null) frameLayout.setVisibility(View.GONE);
                        }
                    }
                    @Override
                    public void onEnd(String success, ArrayList<ItemLive> arrayListLive) {
                        if (progressBar != null) progressBar.setVisibility(View.GONE);
                        if (shimmerLive != null) { shimmerLive.stopShimmer(); shimmerLive.setVisibility(View.GONE); }
                        // While recreate_data holds isOver true, a late result from the cancelled
                        // request only hides the indicators and is dropped.
                        if (Boolean.FALSE.equals(isOver)) {
                            if (pb != null) pb.setVisibility(View.GONE);
                            if (success.equals("1")) {
                                // An empty success marks the list finished so onLoadMore stops. A
                                // non-empty one fills arrayListAll, and the call to getData then
                                // pages in its first 25 rows.
                                if (arrayListLive.isEmpty()) { isOver = true; setEmpty(); }
                                else { arrayListAll.addAll(arrayListLive); updateLiveCount(arrayListAll.size()); getData(); }
                            } else setEmpty();
                            isLoading = false;
                        }
                    }
                });
                loadLive.execute();
            }
        } else {
            if (arrayList.size() == 0) {
                if (shimmerLive != null) { shimmerLive.setVisibility(View.VISIBLE); shimmerLive.startShimmer(); }
                else if (pb != null) pb.setVisibility(View.VISIBLE);
            }
            runOnUiThread(() -> {
                if (progressBar != null) progressBar.setVisibility(View.GONE);
                // With 60 channels, page 1 copies indexes 0-24, page 2 copies 25-49 and page 3
                // copies 50-59. On page 4, startPos 75 is past the end and nothing is added.
                int startPos = (page - 1) * 25;
                if (startPos < arrayListAll.size()) {
                    int endPos = Math.min(startPos + 25, arrayListAll.size());
                    for (int i = startPos; i < endPos; i++) arrayList.add(arrayListAll.get(i));
                    // isLoading is cleared here only once an adapter exists, so on the very first
                    // page it keeps its value.
                    if (adapter != null) isLoading = false;
                    if (shimmerLive != null) { shimmerLive.stopShimmer(); shimmerLive.setVisibility(View.GONE); }
                    // The first page returns focus to the grid and previews its first channel.
                    if (page == 1) {
                        if (rv != null) rv.requestFocus();
                        if (!arrayList.isEmpty()) updateHeroPreview(arrayList.get(0));
                    }
                    setAdapterToListview();
                    // page advances only after setAdapterToListview, which uses the current page
                    // to work out the inserted range.
                    page++;
                    if (pb != null) pb.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Runs on executorService: appends every favourite, sets the flag and calls getData again on
     * the main thread, where the flag lets the GetLive branch run. The flag is never reset in this
     * class, so the table is read once per activity instance.
     */
    private void loadFavoritesAsync() {
        db = AppDatabase.getDatabase(this);
        favorite.addAll(db.favoriteDao().getAllFavorites());
        favoritesLoaded = true;
        runOnUiThread(this::getData);
    }

    /**
     * Same as loadFavoritesAsync, for recents of type "live".
     */
    private void loadRecentsAsync() {
        db = AppDatabase.getDatabase(this);
        recent.addAll(db.recentDao().getAllRecents("live"));
        recentsLoaded = true;
        runOnUiThread(this::getData);
    }

    /**
     * Maps history rows to their id strings in order; null or empty input gives an empty array.
     * Any row that is not a Recent is cast to Favorite.
     */
    public static String[] extractIds(ArrayList<History> items) {
        if (items == null || items.isEmpty()) return new String[0];
        String[] ids = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            if(items.get(i) instanceof Recent) ids[i] = ((Recent) items.get(i)).getIdObject();
            else ids[i] = ((Favorite) items.get(i)).getIdObject();
        }
        return ids;
    }

    /**
     * Builds the rail adapter, whose clicks post recreate_data for the tapped row. It then selects
     * row 2, matching the cat_id chosen in getDataCat, shows its name and starts the first channel
     * load.
     */
    public void setAdapterToCatListview() {
        adapter_category = new AdapterLiveCategory(LiveTvActivity.this, arrayListCat, (category, position) -> 
            new Handler().postDelayed(() -> recreate_data(position), 0)
        );
        if (rv_cat != null) {
            rv_cat.setAdapter(adapter_category);
        }
        if (adapter_category != null) {
            adapter_category.select(2);
            pos = 2;
        }
        updateCategorySubtitle(2);
        getData();
    }

    /**
     * Positions out of range leave the subtitle unchanged, which covers item_id mode, where
     * arrayListCat is empty.
     */
    private void updateCategorySubtitle(int pos) {
        if (subTitle != null && pos >= 0 && pos < arrayListCat.size()) {
            String language = PreferenceManager.getLanguage(this);
            String catName = arrayListCat.get(pos).getName();
            subTitle.setText(((language.equals("ar")) ? " / " : "") + catName + ((language.equals("ar")) ? " /" : ""));
            subTitle.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Switches to the category at position and restarts paging from page 1.
     */
    private void recreate_data(int position) {
        pos = position;
        // With no categories (item_id mode), cat_id keeps its value and the same category is
        // reloaded.
        if (!arrayListCat.isEmpty()) cat_id = arrayListCat.get(position).getCategory_id() + "";
        arrayListAll.clear();
        if (adapter_category != null) adapter_category.select(position);
        updateCategorySubtitle(position);
        // Cancelling loadLive, with arrayListAll already emptied, makes the next getData fetch
        // again instead of paging old rows.
        if (loadLive != null) loadLive.cancel();
        if (!arrayList.isEmpty()) arrayList.clear();
        if (adapter != null) adapter.notifyDataSetChanged();
        
        if (shimmerLive != null) { shimmerLive.setVisibility(View.VISIBLE); shimmerLive.startShimmer(); }
        // The grid stays hidden until setEmpty shows it again for the new category's first page.
        if (rv != null) rv.setVisibility(View.GONE);
        
        // isOver stays true until the posted reset runs, so any onEnd from the cancelled request
        // that runs in between does nothing.
        isOver = true;
        new Handler().postDelayed(() -> {
            if (!arrayList.isEmpty()) arrayList.clear();
            if (adapter != null) adapter.notifyDataSetChanged();
            // Ids 0 and -1 are the Favourite and Recent rows. Loading more while scrolling is off
            // for them.
            is_fav = cat_id.equals("0") || cat_id.equals("-1");
            // With isScroll false, the first page refreshes the adapter's data instead of
            // inserting a range.
            isOver = false; isScroll = false; isLoading = false; page = 1;
            getData();
        }, 0);
    }

    /**
     * When isScroll is false, this is a first page: it creates the adapter or fully refreshes it,
     * then updates the empty panel. When isScroll is true, it only reports the rows the page added.
     */
    public void setAdapterToListview() {
        if (Boolean.FALSE.equals(isScroll)) {
            if (adapter == null) {
                // Created on the first page only; later pages just notify it about changes to
                // arrayList.
                adapter = new AdapterLiveTV(this, arrayList, (rv != null) ? rv.getLayoutManager() : null, (channel, position) -> {
                    currentPos = position;
                    // Player 0 opens PlayerLiveActivity, which gets the displayed rows through the
                    // static Callback.arrayListLive and the index through playPosLive. Any other
                    // value hands a stream URL to an external video app.
                    if (jsHelper.getPlayer() == 0) {
                        Intent intent = new Intent(LiveTvActivity.this, PlayerLiveActivity.class);
                        Callback.playPosLive = position;
                        intent.putExtra("cat_id", cat_id);
                        if (!Callback.arrayListLive.isEmpty()) Callback.arrayListLive.clear();
                        Callback.arrayListLive.addAll(arrayList);
                        startActivity(intent);
                    } else {
                        String streamURL = "";
                        // The item's own stream URL is used when it is non-empty. Otherwise the
                        // URL is built as server URL, user, "/", password, "/", stream id and
                        // extension, with "live/" after the server URL for users who are not XUI;
                        // stream id 42 ends in "/42" followed by "." and the output format.
                        if (Boolean.TRUE.equals(sharedPref.getIsXuiUser())) 
                            streamURL = !arrayList.isEmpty() ? (!arrayList.get(position).getStream_url().equals("") ? arrayList.get(position).getStream_url() : sharedPref.getServerURL() + sharedPref.getUserName() + "/" + sharedPref.getPassword() + "/" + arrayList.get(position).getStreamID() + getExtensionLive()) : "";
                        else streamURL = !arrayList.isEmpty() ? (!arrayList.get(position).getStream_url().equals("") ? arrayList.get(position).getStream_url() : sharedPref.getServerURL() + "live/" + sharedPref.getUserName() + "/" + sharedPref.getPassword() + "/" + arrayList.get(position).getStreamID() + getExtensionLive()) : "";
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse(streamURL), "video/*");
                        startActivity(intent);
                    }
                });
                adapter.setFocusListener((channel, position, hasFocus, view) -> {
                    if (hasFocus) updateHeroPreview(channel);
                });
                if (rv != null) {
                    rv.setAdapter(adapter);
                    rv.requestFocus();
                }
            } else adapter.notifyDataSetChanged();
            setEmpty();
        } else if (adapter != null) {
            // On page 3 with 60 rows in arrayList, 10 rows are reported inserted at index 50,
            // since page has not been advanced yet.
            adapter.notifyItemRangeInserted((page - 1) * 25, arrayList.size() - (page - 1) * 25);
        }
    }

    /**
     * Fills the hero panel for the focused or first channel; a null item changes nothing.
     */
    private void updateHeroPreview(ItemLive item) {
        if (item == null) return;

        // Fades in over 200 ms only when the panel first appears; later focus changes just swap
        // its contents.
        if (layoutHeroInfo != null && layoutHeroInfo.getVisibility() != View.VISIBLE) {
            layoutHeroInfo.setVisibility(View.VISIBLE);
            layoutHeroInfo.setAlpha(0f);
            layoutHeroInfo.animate().alpha(1f).setDuration(200).start();
        }

        if (tvFocusedTitle != null) {
            tvFocusedTitle.setText(item.getName());
        }
        
        if (tvFocusedRating != null) {
            // A tv_archive of 1 labels the channel as catch-up; any other value labels it live.
            if (item.getTv_archive() == 1) {
                tvFocusedRating.setText("● CATCH-UP");
                tvFocusedRating.setVisibility(View.VISIBLE);
            } else {
                tvFocusedRating.setText("● LIVE");
                tvFocusedRating.setVisibility(View.VISIBLE);
            }
        }

        if (tvFocusedCategory != null) {
            // The category label comes from the selected rail row, else from the item_name extra,
            // else from a general string.
            if (adapter_category != null && pos >= 0 && pos < arrayListCat.size()) {
                tvFocusedCategory.setText(arrayListCat.get(pos).getName());
            } else if (getIntent().hasExtra("item_name")) {
                tvFocusedCategory.setText(getIntent().getStringExtra("item_name"));
            } else {
                tvFocusedCategory.setText(getString(R.string.live_tv_home));
            }
        }
        
        // A blank icon keeps the previous backdrop instead of clearing it.
        if (item.getStreamIcon() != null && !item.getStreamIcon().trim().isEmpty()) {
            loadHeroBackdrop(item.getStreamIcon());
        }
    }

    /**
     * Loads source centre-cropped with a 300 ms cross-fade and shows bg_dark while loading or on
     * error. A missing view or a null or blank source returns early, and any exception from the
     * Glide call is dropped.
     */
    private void loadHeroBackdrop(String source) {
        if (ivHeroBackdrop == null || source == null || source.trim().isEmpty()) return;
        try {
            Glide.with(this)
                    .load(source)
                    .transition(DrawableTransitionOptions.withCrossFade(300))
                    .placeholder(R.drawable.bg_dark)
                    .error(R.drawable.bg_dark)
                    .centerCrop()
                    .into(ivHeroBackdrop);
        } catch (Exception e) {
        }
    }

    /**
     * Called with arrayListAll's size, so it shows the category's total channels, not the rows
     * paged in so far; a count of zero hides it.
     */
    private void updateLiveCount(int count) {
        if (tvLiveCount != null) {
            if (count > 0) {
                tvLiveCount.setVisibility(View.VISIBLE);
                tvLiveCount.setText(count + " " + getString(R.string.live_tv_home));
            } else {
                tvLiveCount.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Gives "." plus the saved output format, the ending of built stream URLs.
     */
    private String getExtensionLive() {
        return "." + sharedPref.getOutputFormat();
    }

    /**
     * Decides from arrayList, the displayed rows. With rows, the grid is shown; without them, the
     * grid, shimmer and hero are hidden and a new empty view is inflated.
     */
    private void setEmpty() {
        if (!arrayList.isEmpty()) {
            if (rv != null) rv.setVisibility(View.VISIBLE);
            if (frameLayout != null) frameLayout.setVisibility(View.GONE);
            if (shimmerLive != null) { shimmerLive.stopShimmer(); shimmerLive.setVisibility(View.GONE); }
        } else {
            if (rv != null) rv.setVisibility(View.GONE);
            if (shimmerLive != null) { shimmerLive.stopShimmer(); shimmerLive.setVisibility(View.GONE); }
            if (layoutHeroInfo != null) layoutHeroInfo.setVisibility(View.GONE);
            
            if (frameLayout != null) {
                frameLayout.setVisibility(View.VISIBLE);
                // Old children are removed first, so repeated calls do not stack empty views.
                frameLayout.removeAllViews();
                LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                View view = inflater.inflate(R.layout.layout_empty, null);
                TextView tvEmptyMsg = view.findViewById(R.id.tv_empty_msg);
                if (tvEmptyMsg != null) tvEmptyMsg.setText(getString(R.string.err_no_data_found));
                View emptyTry = view.findViewById(R.id.ll_empty_try);
                if (emptyTry != null) emptyTry.setOnClickListener(view1 -> {
                    // Retry reloads row 2, the first server category, when categories exist;
                    // otherwise it fetches the categories again.
                    if (!arrayListCat.isEmpty()) recreate_data(2);
                    else getDataCat();
                });
                frameLayout.addView(view);
            }
        }
    }

    @Override
    public int setAppCompat() { return AppCompat.COMPAT(); }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back on key-down goes to onBackPressed and is consumed, so the base key handling does
        // not run as well.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public int setLayoutResourceId() { return R.layout.activity_live_tv; }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws only the last clicked row, checked against the current size because arrayList
        // may have shrunk since.
        if (adapter != null && currentPos >= 0 && currentPos < arrayList.size()) adapter.notifyItemChanged(currentPos);
    }

    @Override
    public void onBackPressed() { super.onBackPressed(); }

    @Override
    public void onDestroy() {
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.cancel();
        if (shimmerLive != null) shimmerLive.stopShimmer();
        if (loadLive != null) loadLive.cancel();
        // shutdown refuses new tasks but lets an already submitted database read finish.
        executorService.shutdown();
        super.onDestroy();
    }

    /**
     * Registered as a field initializer, so it exists before the activity starts, as the Activity
     * Result API requires. It takes the first recognised phrase and opens SearchActivity with type
     * "1", as the search button does.
     */
    ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), 
        new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                    ArrayList<String> texts = result.getData().getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                    if (texts != null && !texts.isEmpty()) {
                        Intent intent = new Intent(LiveTvActivity.this, SearchActivity.class);
                        intent.putExtra("text", texts.get(0));
                        intent.putExtra("type", "1");
                        startActivity(intent);
                    }
                }
            }
    });
}
