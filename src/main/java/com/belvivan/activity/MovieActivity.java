/*
 * Shows the movie catalogue on one screen, either as a category rail beside a grid or, when
 * started with an "item_id" extra, as one category's grid with no rail. Categories come from
 * GetCategory and get two entries put in front of them, Favourite (id 0) and Recent (id -1).
 * Choosing an entry sets cat_id, and getData then loads that category's movies through GetMovies.
 * For Favourite and Recent it first reads the saved ids from the app database on a background
 * thread. The movieLoadId counter lets each callback drop its result once a newer load has
 * started. Focusing a grid item fills the hero panel, and the sync button reruns LoadMovies and
 * then rebuilds the categories.
 */
package com.belvivan.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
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
import com.belvivan.Util.NetworkUtils;
import com.belvivan.Util.PreferenceManager;
import com.belvivan.Util.SharedPref;
import com.belvivan.adapter.AdapterMovie;
import com.belvivan.adapter.AdapterMovieCategory;
import com.belvivan.asyncTask.GetCategory;
import com.belvivan.asyncTask.GetMovies;
import com.belvivan.asyncTask.LoadMovies;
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
import com.belvivan.interfaces.GetMovieListener;
import com.belvivan.interfaces.SuccessListener;
import com.belvivan.item.movie.ItemMovies;
import com.belvivan.view.NSoftsProgressDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.facebook.shimmer.ShimmerFrameLayout;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MovieActivity extends AppCompatActivity {

    private ImageView background, ivHeroBackdrop;
    private TextView subTitle;
    private ProgressBar pb;
    /**
     * Category id as text: empty until one is chosen, "0" for Favourite and "-1" for Recent, which
     * are the two values getData tests for.
     */
    private String cat_id = "";
    private RecyclerView rv_cat, rv;
    private AdapterMovieCategory adapter_category;
    private AdapterMovie adapter;
    private final ArrayList<ItemMovies> arrayList = new ArrayList<>();
    private ArrayList<Category> arrayListCat;
    /**
     * Index into arrayListCat of the selected rail entry, read by the filter reload and the hero
     * category label; setAdapterToCatListview moves it from 1 to 2.
     */
    private int pos = 1;
    /**
     * True only when the screen was opened with "item_id". Then the rail is hidden, the grid has 7
     * columns instead of 5, and reloads call getData directly.
     */
    private boolean isGrid = false;
    private SharedPref sharedPref;
    private FrameLayout frameLayout;
    private NSoftsProgressDialog progressDialog;
    /**
     * The GetMovies task now running; it is cancelled when a newer load starts and in onDestroy.
     */
    private GetMovies loadMovies;
    /**
     * Load generation counter. Each getData increments it and captures the new value, and every
     * movie callback returns early if the two differ. Example: picking category A makes it 5,
     * picking B makes it 6, and A's late onEnd then sees 5 != 6 and changes nothing.
     */
    private int movieLoadId;

    private static final int REQUEST_RECORD_PERMISSION = 100;
    /**
     * One background thread for the Favourite and Recent database reads, which keeps them off the
     * UI thread; onDestroy shuts it down.
     */
    private final ExecutorService historyExecutor = Executors.newSingleThreadExecutor();

    @Override
    public int setLayoutResourceId() {
        return R.layout.activity_movie;
    }

    @Override
    public int setAppCompat() {
        return AppCompat.COMPAT();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Callback.isLandscape is a Boolean, so Boolean.TRUE.equals treats null as false instead
        // of failing on unboxing.
        if (Boolean.TRUE.equals(Callback.isLandscape))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        IsStatusBar.ifSupported(this);
        IsScreenshot.ifSupported(this);
        IsRTL.ifSupported(this);

        sharedPref = new SharedPref(MovieActivity.this);

        background = findViewById(R.id.background);
        ivHeroBackdrop = findViewById(R.id.iv_hero_backdrop);

        subTitle = findViewById(R.id.tv_page_sub_title);
        tvMovieCount = findViewById(R.id.tv_movie_count);

        // Views of the focused-item preview
        layoutHeroInfo = findViewById(R.id.layout_hero_info);
        tvFocusedTitle = findViewById(R.id.tv_focused_title);
        tvFocusedRating = findViewById(R.id.tv_focused_rating);
        tvFocusedCategory = findViewById(R.id.tv_focused_category);
        shimmerMovies = findViewById(R.id.shimmer_movies);
        llCatRail = findViewById(R.id.ll_cat_rail);

        // The same URL first fills the full background and the hero backdrop; the hero keeps it
        // until a focused movie has a stream icon.
        String backgroundUrl = sharedPref.getHomeCardBackground("movies", sharedPref.getHomeBackground("/movies.jpg"));
        if (background != null) {
            Glide.with(this).load(backgroundUrl).centerCrop().into(background);
        }

        // Load hero backdrop with smooth transition
        loadHeroBackdrop(backgroundUrl);

        View themeBg = findViewById(R.id.theme_bg);
        if (themeBg != null)
            themeBg.setBackgroundResource(ApplicationUtil.openThemeBg(this));

        View ivBackPage = findViewById(R.id.iv_back_page);
        if (ivBackPage != null)
            ivBackPage.setOnClickListener(view -> onBackPressed());

        new AdManagerInter(this);

        progressDialog = new NSoftsProgressDialog(this);
        progressDialog.setCancelable(false);

        arrayListCat = new ArrayList<>();
        rv_cat = findViewById(R.id.rv_cat);

        // Hide toolbar title text
        TextView tvTitle = findViewById(R.id.tv_page_title);
        if (tvTitle != null)
            tvTitle.setVisibility(View.GONE);

        String lang = PreferenceManager.getLanguage(this);

        // Single-category mode. The id becomes cat_id, so an id of 0 or -1 would be loaded as
        // Favourite or Recent by getData. The outer rail container is hidden if the layout has
        // one, otherwise only the list.
        if (getIntent().hasExtra("item_id")) {
            int id = getIntent().getIntExtra("item_id", 0);
            cat_id = "" + id;
            if (llCatRail != null) {
                llCatRail.setVisibility(View.GONE);
            } else if (rv_cat != null) {
                rv_cat.setVisibility(View.GONE);
            }
            if (subTitle != null) {
                subTitle.setVisibility(View.VISIBLE);
                // In Arabic the name gets a slash on each side, so "Action" shows as " / Action
                // /"; other languages show the bare name.
                subTitle.setText(String.format("%s%s%s", lang.equals("ar") ? " / " : "", getIntent().getStringExtra("item_name"), lang.equals("ar") ? " /" : ""));
            }
            isGrid = true;
        }

        pb = findViewById(R.id.pb);
        frameLayout = findViewById(R.id.fl_empty);

        View ivMic = findViewById(R.id.iv_mic);
        if (ivMic != null) {
            ivMic.setOnClickListener(view -> {
                // The click only asks for the permission; the MicDialog opens from
                // onRequestPermissionsResult once it is granted.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_PERMISSION);
            });
        }

        View ivSearch = findViewById(R.id.iv_search);
        if (ivSearch != null) {
            ivSearch.setOnClickListener(view -> {
                Intent intent = new Intent(this, SearchActivity.class);
                intent.putExtra("text", "");
                // Type "2" is the same value this class passes to GetCategory and FilterDialog.
                intent.putExtra("type", "2");
                startActivity(intent);
            });
        }

        View ivFilter = findViewById(R.id.iv_filter);
        if (ivFilter != null) {
            ivFilter.setOnClickListener(view -> {
                new FilterDialog(this, 2, () -> {
                    // Reloads the current category once the filter dialog callback has returned. A
                    // single category, or a rail whose categories are not loaded, has no entry at pos.
                    new Handler().postDelayed(() -> { if (isGrid) getData(); else if (pos < arrayListCat.size()) recreate_data(pos); }, 0);
                });
            });
        }

        // The sync button reloads movies, then the categories.
        View ivSync = findViewById(R.id.iv_sync);
        if (ivSync != null) {
            ivSync.setOnClickListener(view -> syncMovies(ivSync));
        }

        rv = findViewById(R.id.rv);
        if (rv != null) {
            rv.requestFocus();
            // Seven columns fill the width when there is no rail; five leave room for it.
            GridLayoutManager layoutManager = new GridLayoutManager(MovieActivity.this, (isGrid ? 7 : 5));
            rv.setLayoutManager(layoutManager);
            rv.setItemAnimator(new DefaultItemAnimator());
            rv.setHasFixedSize(true);
            rv.setItemViewCacheSize(20);
        }

        if (rv_cat != null) {
            // Vertical category rail
            LinearLayoutManager layoutManager = new LinearLayoutManager(MovieActivity.this, RecyclerView.VERTICAL, false);
            rv_cat.setLayoutManager(layoutManager);
            rv_cat.setItemAnimator(new DefaultItemAnimator());
            rv_cat.setHasFixedSize(true);
        }

        if (isGrid) {
            getData();
        }
        else {
            // Posting with zero delay runs the category load after onCreate has returned.
            new Handler().postDelayed(this::getDataCat, 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_RECORD_PERMISSION) {
            // grantResults is empty when the request was interrupted, so the length check comes
            // before reading index 0.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                new MicDialog(MovieActivity.this).show();
            } else {
                Toast.makeText(this, "Permission Denied!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Shows the progress dialog while GetCategory runs. On success with a non-empty list it
     * appends Favourite and Recent and then the real categories, so real categories start at index
     * 2. It appends and never clears, so callers must clear arrayListCat first. An empty result or
     * a failure goes to setEmpty.
     */
    private void getDataCat() {
        GetCategory getCategory = new GetCategory(MovieActivity.this, 2, new GetCategoryListener() {
            @Override
            public void onStart() {
                if (progressDialog != null) {
                    progressDialog.show();
                }
            }

            @Override
            public void onEnd(String success, ArrayList<Category> categories) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                if (success.equals("1")) {
                    if (categories.isEmpty()) {
                        setEmpty();
                    } else {
                        // Ids 0 and -1 are the markers getData turns into database reads instead
                        // of a category fetch.
                        arrayListCat.add(new Category(0, getString(R.string.favourite), 2, 0, ""));
                        arrayListCat.add(new Category(-1, getString(R.string.recent), 2, 0, ""));
                        arrayListCat.addAll(categories);

                        // The first real category becomes the default, which is the entry
                        // setAdapterToCatListview selects at index 2.
                        if (cat_id.equals("")) {
                            cat_id = "" + categories.get(0).getCategory_id();
                        }

                        // The rail path calls getData itself through setAdapterToCatListview, so
                        // only grid mode needs to post it here.
                        if (!isGrid) {
                            setAdapterToCatListview();
                        } else {
                            new Handler().postDelayed(() -> getData(), 0);
                        }
                    }
                } else {
                    setEmpty();
                }
            }
        });
        getCategory.execute();
    }

    /**
     * Needs a network connection. It spins the icon two full turns over 1.2 s and runs LoadMovies.
     * On success it records the sync date under Callback.TAG_MOVIE and rebuilds the categories,
     * and on failure it shows a server error toast.
     */
    private void syncMovies(View sync) {
        if (!NetworkUtils.isConnected(MovieActivity.this)) {
            Toast.makeText(MovieActivity.this, getString(R.string.err_internet_not_connected), Toast.LENGTH_SHORT).show();
            return;
        }

        if (sync != null) {
            sync.animate().rotationBy(720).setDuration(1200).setInterpolator(new LinearInterpolator()).start();
        }

        Toast.makeText(MovieActivity.this, "Syncing movies...", Toast.LENGTH_SHORT).show();
        if (pb != null) pb.setVisibility(View.VISIBLE);

        LoadMovies movieSync = new LoadMovies(MovieActivity.this, new SuccessListener() {
            @Override
            public void onStart() {
                if (pb != null) pb.setVisibility(View.VISIBLE);
            }

            @Override
            public void onEnd(String success) {
                if (pb != null) pb.setVisibility(View.GONE);

                if ("1".equals(success)) {
                    sharedPref.setCurrentDate(Callback.TAG_MOVIE);
                    // After the screen has closed, a successful sync only keeps its date.
                    if (isFinishing() || isDestroyed()) return;
                    Toast.makeText(MovieActivity.this, getString(R.string.added_success), Toast.LENGTH_SHORT).show();
                    // getDataCat appends, so without this clear Favourite, Recent and every
                    // category would appear twice.
                    if (arrayListCat != null) arrayListCat.clear();
                    if (adapter_category != null) adapter_category.notifyDataSetChanged();
                    // The rail starts again at the first real category, so the grid loads that one too.
                    if (!isGrid) cat_id = "";
                    getDataCat();
                } else {
                    Toast.makeText(MovieActivity.this, getString(R.string.err_server_not_connected), Toast.LENGTH_SHORT).show();
                }
            }
        });
        movieSync.execute();
    }

    /**
     * Starts a new load generation and cancels the running task. Favourite and Recent first turn
     * their saved rows into ids on historyExecutor; any other category loads with no ids and
     * fromHistory false.
     */
    private void getData() {
        if (isFinishing() || isDestroyed()) return;

        final int loadId = ++movieLoadId;
        // The category is captured now, so a later change to cat_id cannot alter a load already
        // under way.
        final String selectedCategory = cat_id;
        if (loadMovies != null) loadMovies.cancel();

        if ("0".equals(selectedCategory) || "-1".equals(selectedCategory)) {
            historyExecutor.execute(() -> {
                AppDatabase db = AppDatabase.getDatabase(MovieActivity.this);
                ArrayList<History> histories = new ArrayList<>();
                if ("0".equals(selectedCategory))
                    histories.addAll(db.favoriteDao().getAllFavorites());
                else
                    histories.addAll(db.recentDao().getAllRecents("movie"));

                String[] ids = extractIds(histories);
                // Returns to the UI thread; loadMovieCatalog checks loadId again because another
                // load may have begun during the database read.
                runOnUiThread(() -> loadMovieCatalog(loadId, selectedCategory, ids, true));
            });
        } else {
            loadMovieCatalog(loadId, selectedCategory, new String[0], false);
        }
    }

    /**
     * Runs GetMovies for one category or id list and writes its results into the shared arrayList.
     * Each callback first checks loadId and whether the activity is closing. The loading shimmer
     * or bar appears only while the list is empty, so movies already shown stay visible during a
     * refresh.
     */
    private void loadMovieCatalog(int loadId, String category, String[] ids, boolean fromHistory) {
        if (loadId != movieLoadId || isFinishing() || isDestroyed()) return;
        loadMovies = new GetMovies(MovieActivity.this, 1, category, ids, fromHistory, new GetMovieListener() {
            @Override
            public void onStart() {
                if (arrayList.isEmpty()) {
                    if (shimmerMovies != null) {
                        shimmerMovies.setVisibility(View.VISIBLE);
                        shimmerMovies.startShimmer();
                    } else if (pb != null) {
                        pb.setVisibility(View.VISIBLE);
                    }
                    if (frameLayout != null) frameLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onProgress(ArrayList<ItemMovies> itemMovies) {
                if (loadId != movieLoadId || isFinishing() || isDestroyed()) return;
                // Partial results replace the list outright, and the first of them fills the hero
                // panel at once.
                arrayList.clear();
                arrayList.addAll(itemMovies);
                setAdapterToListview();
                if (!arrayList.isEmpty()) updateHeroPreview(arrayList.get(0));
            }

            @Override
            public void onEnd(String success, ArrayList<ItemMovies> itemMovies) {
                if (loadId != movieLoadId || isFinishing() || isDestroyed()) return;
                if (pb != null) pb.setVisibility(View.GONE);
                // On failure setEmpty decides what is shown: the empty panel if nothing is loaded,
                // otherwise the grid that is already there.
                if (!"1".equals(success)) {
                    setEmpty();
                    return;
                }
                // Measured before the clear. After recreate_data has emptied the list, a category
                // switch counts as a first load. If onProgress already filled the list it does
                // not, and focus and the hero stay as they are.
                boolean firstLoad = arrayList.isEmpty();
                arrayList.clear();
                arrayList.addAll(itemMovies);
                updateMovieCount(arrayList.size());
                if (firstLoad && !arrayList.isEmpty()) {
                    if (rv != null) rv.requestFocus();
                    updateHeroPreview(arrayList.get(0));
                }
                // Once an adapter exists even an empty result goes through setAdapterToListview,
                // whose setEmpty then shows the empty panel.
                if (adapter != null || !arrayList.isEmpty()) {
                    setAdapterToListview();
                    return;
                }
                setEmpty();
            }
        });
        loadMovies.execute();
    }

    /**
     * Returns one id per history row, in the same order, and an empty array for null or empty
     * input. Each row is cast by its runtime type, to Recent or else to Favorite, so any other
     * History subtype fails the cast.
     */
    public static String[] extractIds(ArrayList<History> histories) {
        if (histories == null || histories.isEmpty()) return new String[0];
        String[] ids = new String[histories.size()];
        for (int i = 0; i < histories.size(); i++) {
            if (histories.get(i) instanceof Recent)
                ids[i] = ((Recent) histories.get(i)).getIdObject();
            else
                ids[i] = ((Favorite) histories.get(i)).getIdObject();
        }
        return ids;
    }

    /**
     * Binds the rail; a click posts recreate_data for that index. It selects index 2, the first
     * real category, which matches the cat_id getDataCat set as default, and then loads it.
     */
    public void setAdapterToCatListview() {
        adapter_category = new AdapterMovieCategory(MovieActivity.this, arrayListCat, (view, position) -> {
            new Handler().postDelayed(() -> recreate_data(position), 0);
        });
        if (rv_cat != null) rv_cat.setAdapter(adapter_category);
        if (adapter_category != null) {
            adapter_category.select(2); // Index 2 is the first real category, after Favourite and Recent
        }
        pos = 2;
        updateCategorySubtitle(2);

        // Load data directly for the first category
        getData();
    }

    /**
     * Out-of-range positions leave the subtitle unchanged; the Arabic wrapping matches onCreate.
     */
    private void updateCategorySubtitle(int position) {
        if (subTitle != null && position >= 0 && position < arrayListCat.size()) {
            String lang = PreferenceManager.getLanguage(MovieActivity.this);
            String categoryName = arrayListCat.get(position).getName();
            subTitle.setText(String.format("%s%s%s", lang.equals("ar") ? " / " : "", categoryName, lang.equals("ar") ? " /" : ""));
            subTitle.setVisibility(View.VISIBLE);
        }
    }

    /**
     * position must be a valid arrayListCat index, or get throws. The rail highlight only moves in
     * rail mode. The grid is emptied and hidden behind the shimmer before loading, so old movies
     * never show under the new category. Example: index 1 gives cat_id "-1" and loads recent
     * movies from the database.
     */
    private void recreate_data(int position) {
        pos = position;
        cat_id = "" + arrayListCat.get(position).getCategory_id();

        if (!isGrid && adapter_category != null) {
            adapter_category.select(position);
        }

        updateCategorySubtitle(position);

        // Clear the list and show the loading shimmer before reloading
        arrayList.clear();
        if (adapter != null) adapter.notifyDataSetChanged();
        if (shimmerMovies != null) { shimmerMovies.setVisibility(View.VISIBLE); shimmerMovies.startShimmer(); }
        if (rv != null) rv.setVisibility(View.GONE);

        getData();
    }

    /**
     * Creates the adapter once, over arrayList itself, so later loads need only
     * notifyDataSetChanged. A click opens DetailsMovieActivity with the movie's extras and records
     * its position for onResume; focus changes feed the hero panel.
     */
    public void setAdapterToListview() {
        if (adapter == null) {
            if (!MovieActivity.this.isDestroyed()) {
                adapter = new AdapterMovie(arrayList, (movie, position, v) -> {
                    Intent intent = new Intent(MovieActivity.this, DetailsMovieActivity.class);
                    intent.putExtra("stream_id", movie.getStreamID());
                    intent.putExtra("stream_name", movie.getName());
                    intent.putExtra("stream_icon", movie.getStreamIcon());
                    intent.putExtra("stream_rating", movie.getRating());
                    intent.putExtra("tmdb", movie.getTmdb_id());
                    intent.putExtra("container_extension", movie.getContainer_extension());
                    currentPos = position;
                    startActivity(intent);
                });

                // Update the hero preview when an item receives focus
                adapter.setOnItemFocusListener((item, position, hasFocus, view) -> {
                    if (hasFocus) {
                        updateHeroPreview(item);
                    }
                });

                if (rv != null) {
                    rv.setAdapter(adapter);

                    // Posted so the layout pass has run; before it,
                    // findViewHolderForLayoutPosition(0) returns null.
                    rv.post(() -> {
                        rv.requestFocus();
                        RecyclerView.ViewHolder firstHolder = rv.findViewHolderForLayoutPosition(0);
                        if (firstHolder != null) firstHolder.itemView.requestFocus();
                    });
                }

                setEmpty();
            }
        } else {
            adapter.notifyDataSetChanged();
            setEmpty();
        }
    }

    private View layoutHeroInfo;
    private TextView tvFocusedTitle;
    private TextView tvFocusedRating;
    private TextView tvFocusedCategory;
    private TextView tvMovieCount;
    private ShimmerFrameLayout shimmerMovies;
    private View llCatRail;

    /**
     * Fills the hero panel from a movie and fades the panel in over 200 ms the first time it
     * appears. The category label is the rail name at pos, then the intent's "item_name", then the
     * generic movies string. The backdrop only changes when the movie has a non-blank icon.
     */
    private void updateHeroPreview(ItemMovies movie) {
        if (movie == null) return;

        if (layoutHeroInfo != null && layoutHeroInfo.getVisibility() != View.VISIBLE) {
            layoutHeroInfo.setVisibility(View.VISIBLE);
            layoutHeroInfo.setAlpha(0f);
            layoutHeroInfo.animate().alpha(1f).setDuration(200).start();
        }

        if (tvFocusedTitle != null) {
            tvFocusedTitle.setText(movie.getName());
        }

        if (tvFocusedRating != null) {
            String rawRating = movie.getRating();
            boolean displayRating = false;

            // Blank, "n/a" and zero ratings hide the label. Numbers above zero show one decimal
            // with Locale.US, so "6.83" becomes "★ 6.8". Non-numeric text shows raw, "PG" as "★
            // PG". A negative number hides it.
            if (rawRating != null && !rawRating.trim().isEmpty() && !rawRating.equalsIgnoreCase("n/a") && !rawRating.equals("0") && !rawRating.equals("0.0") && !rawRating.equals("0.00")) {
                try {
                    double val = Double.parseDouble(rawRating);
                    if (val > 0) {
                        tvFocusedRating.setText(String.format(Locale.US, "★ %.1f", val));
                        displayRating = true;
                    }
                } catch (Exception e) {
                    tvFocusedRating.setText("★ " + rawRating);
                    displayRating = true;
                }
            }

            tvFocusedRating.setVisibility(displayRating ? View.VISIBLE : View.GONE);
        }

        if (tvFocusedCategory != null) {
            if (adapter_category != null && pos >= 0 && pos < arrayListCat.size()) {
                tvFocusedCategory.setText(arrayListCat.get(pos).getName());
            } else if (getIntent().hasExtra("item_name")) {
                tvFocusedCategory.setText(getIntent().getStringExtra("item_name"));
            } else {
                tvFocusedCategory.setText(getString(R.string.movies_home));
            }
        }

        if (movie.getStreamIcon() != null && !movie.getStreamIcon().trim().isEmpty()) {
            loadHeroBackdrop(movie.getStreamIcon());
        }
    }

    /**
     * Cross-fades over 300 ms with bg_dark as placeholder and error image. Any exception while
     * starting the load is ignored and the old image stays.
     */
    private void loadHeroBackdrop(String url) {
        if (ivHeroBackdrop != null && url != null && !url.trim().isEmpty()) {
            try {
                Glide.with(this)
                        .load(url)
                        .transition(DrawableTransitionOptions.withCrossFade(300))
                        .placeholder(R.drawable.bg_dark)
                        .error(R.drawable.bg_dark)
                        .centerCrop()
                        .into(ivHeroBackdrop);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * A count of 42 shows "42 " followed by the movies string; zero hides the label.
     */
    private void updateMovieCount(int count) {
        if (tvMovieCount != null) {
            if (count > 0) {
                tvMovieCount.setVisibility(View.VISIBLE);
                tvMovieCount.setText(count + " " + getString(R.string.movies_home));
            } else {
                tvMovieCount.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Switches between content and empty state according to arrayList. When empty it hides the
     * grid, shimmer and hero and inflates a fresh empty layout. removeAllViews stops repeated
     * calls from stacking copies.
     */
    private void setEmpty() {
        if (!arrayList.isEmpty()) {
            if (rv != null) rv.setVisibility(View.VISIBLE);
            if (frameLayout != null) frameLayout.setVisibility(View.GONE);
            if (shimmerMovies != null) { shimmerMovies.stopShimmer(); shimmerMovies.setVisibility(View.GONE); }
        } else {
            if (rv != null) rv.setVisibility(View.GONE);
            if (shimmerMovies != null) { shimmerMovies.stopShimmer(); shimmerMovies.setVisibility(View.GONE); }
            if (layoutHeroInfo != null) layoutHeroInfo.setVisibility(View.GONE);
            if (frameLayout != null) {
                frameLayout.setVisibility(View.VISIBLE);
                frameLayout.removeAllViews();

                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View v = inflater.inflate(R.layout.layout_empty, null);

                TextView tvEmptyMsg = v.findViewById(R.id.tv_empty_msg);
                if (tvEmptyMsg != null) tvEmptyMsg.setText(getString(R.string.err_no_data_found));

                View llEmptyTry = v.findViewById(R.id.ll_empty_try);
                if (llEmptyTry != null) {
                    llEmptyTry.setOnClickListener(view -> {
                        // arrayListCat is either empty or holds at least three entries, so index 2
                        // exists. With categories present, retry switches to the first real
                        // category; without them it reloads the categories.
                        if (!arrayListCat.isEmpty())
                            recreate_data(2);
                        else
                            getDataCat();
                    });
                }

                frameLayout.addView(v);
            }
        }
    }

    /**
     * Back is handled here on key down and consumed, so the system never also handles it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Takes the first recognised phrase, which is the best match, and opens SearchActivity with it
     * as movie-type text; a cancelled or empty result does nothing.
     */
    ActivityResultLauncher<Intent> activityResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() == RESULT_OK && result.getData() != null) {
            ArrayList<String> resultArray = result.getData().getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (resultArray != null && !resultArray.isEmpty()) {
                Intent intent = new Intent(MovieActivity.this, SearchActivity.class);
                intent.putExtra("text", resultArray.get(0));
                intent.putExtra("type", "2");
                startActivity(intent);
            }
        }
    });

    /**
     * Grid index of the movie last opened, refreshed on return so its cell can show any change
     * made on the details screen.
     */
    private int currentPos = 0;

    @Override
    protected void onResume() {
        super.onResume();
        // Bounds check because a reload may have shortened the list while the details screen was
        // open.
        if (adapter != null && currentPos >= 0 && currentPos < arrayList.size())
            adapter.notifyItemChanged(currentPos);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        // Bumping the counter makes any late GetMovies or database callback return without
        // touching views; shutdownNow interrupts a pending database read.
        movieLoadId++;
        if (loadMovies != null) loadMovies.cancel();
        historyExecutor.shutdownNow();

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.cancel();
            cat_id = "";
        }

        if (shimmerMovies != null) {
            shimmerMovies.stopShimmer();
        }

        super.onDestroy();
    }
}
