/*
 * Lists series for one category in a grid, with a category rail unless the intent pins a category.
 * getDataCat downloads the series categories, puts Favourite and Recent first, and selects the
 * first downloaded category. Every selection goes through getData, which reads stored ids from
 * Room on a background thread for the two built-in entries, then calls load to run GetSeries.
 * loadId tags each request so only the latest selection reaches the grid; onDestroy bumps it,
 * cancels the running task and stops the executor.
 */
package com.belvivan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvivan.R;
import com.belvivan.Util.AppCompat;
import com.belvivan.Util.AppCompatActivity;
import com.belvivan.adapter.AdapterSeries;
import com.belvivan.adapter.AdapterSeriesCategory;
import com.belvivan.asyncTask.GetCategory;
import com.belvivan.asyncTask.GetSeries;
import com.belvivan.database.AppDatabase;
import com.belvivan.database.Category;
import com.belvivan.database.History;
import com.belvivan.interfaces.GetCategoryListener;
import com.belvivan.interfaces.GetSeriesListener;
import com.belvivan.item.ItemSeries;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Series: a category rail (Favourite, Recent, then the downloaded categories) beside a grid of the
 * chosen category's series. Extras item_id/item_name pin one category and hide the rail. A series
 * opens DetailsSeriesActivity.
 */
public class SeriesActivity extends AppCompatActivity {

    private final ArrayList<Category> arrayListCat = new ArrayList<>();
    private final ArrayList<ItemSeries> arrayList = new ArrayList<>();
    private AdapterSeriesCategory adapterCategory;
    private AdapterSeries adapter;
    private RecyclerView rv;
    private ProgressBar pb;
    private View flEmpty;
    private TextView subTitle;
    private GetSeries loadSeries;
    /**
     * Generation counter: each getData takes a new value, and load drops any request whose value
     * is no longer current.
     */
    private int loadId = 0;
    /**
     * Room queries for Favourite and Recent run here because Room refuses main-thread queries by
     * default.
     */
    private final ExecutorService historyExecutor = Executors.newSingleThreadExecutor();

    @Override
    public int setLayoutResourceId() {
        return R.layout.activity_series;
    }

    @Override
    public int setAppCompat() {
        return AppCompat.COMPAT();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pb = findViewById(R.id.pb);
        flEmpty = findViewById(R.id.fl_empty);
        subTitle = findViewById(R.id.tv_page_sub_title);
        findViewById(R.id.iv_back_page).setOnClickListener(v -> finish());
        findViewById(R.id.iv_search).setOnClickListener(v -> {
            Intent intent = new Intent(this, SearchActivity.class);
            intent.putExtra("text", "");
            intent.putExtra("type", "3");
            startActivity(intent);
        });

        boolean pinned = getIntent().hasExtra("item_id");
        rv = findViewById(R.id.rv);
        // A pinned screen hides the rail, so the grid gets 7 columns instead of 5.
        rv.setLayoutManager(new GridLayoutManager(this, pinned ? 7 : 5));
        adapter = new AdapterSeries(arrayList, (series, position, imageView) -> {
            Intent intent = new Intent(this, DetailsSeriesActivity.class);
            intent.putExtra("series_id", series.getSeriesID());
            intent.putExtra("series_name", series.getName());
            intent.putExtra("series_rating", series.getRating());
            intent.putExtra("series_cover", series.getCover());
            startActivity(intent);
        });
        rv.setAdapter(adapter);

        RecyclerView rvCat = findViewById(R.id.rv_cat);
        if (pinned) {
            rvCat.setVisibility(View.GONE);
            subTitle.setText(getIntent().getStringExtra("item_name"));
            // Read as an int extra with 0 as the default, so a non-int item_id loads category "0",
            // which getData treats as Favourites.
            getData("" + getIntent().getIntExtra("item_id", 0));
        } else {
            rvCat.setLayoutManager(new LinearLayoutManager(this));
            adapterCategory = new AdapterSeriesCategory(this, arrayListCat, (model, position) -> selectCategory(position));
            rvCat.setAdapter(adapterCategory);
            getDataCat();
        }
    }

    private void getDataCat() {
        new GetCategory(this, 3, new GetCategoryListener() {
            @Override
            public void onStart() {
                pb.setVisibility(View.VISIBLE);
            }

            @Override
            public void onEnd(String success, ArrayList<Category> categories) {
                pb.setVisibility(View.GONE);
                // On failure or no categories the rail stays empty, without Favourite and Recent,
                // and the empty view shows because arrayList is empty.
                if (!"1".equals(success) || categories.isEmpty()) {
                    setEmpty();
                    return;
                }
                // Favourite (id 0) and Recent (id -1) come first; the first real category opens.
                arrayListCat.add(new Category(0, getString(R.string.favourite), 3, 0, ""));
                arrayListCat.add(new Category(-1, getString(R.string.recent), 3, 0, ""));
                arrayListCat.addAll(categories);
                adapterCategory.notifyDataSetChanged();
                // Position 2 is the first downloaded category, after the two entries added just
                // above.
                selectCategory(2);
            }
        }).execute();
    }

    private void selectCategory(int position) {
        // Only the rail calls this, so adapterCategory is always set here even though pinned mode
        // never creates it.
        adapterCategory.select(position);
        subTitle.setText(arrayListCat.get(position).getName());
        getData("" + arrayListCat.get(position).getCategory_id());
    }

    /** "0" lists the favourite series and "-1" the recently watched ones, read from Room first. */
    private void getData(String catId) {
        // The id is taken before any asynchronous step so that both later checks in load compare
        // against it.
        final int id = ++loadId;
        // Cancels the previous task so its result cannot overwrite the new selection.
        if (loadSeries != null) loadSeries.cancel();
        if ("0".equals(catId) || "-1".equals(catId)) {
            historyExecutor.execute(() -> {
                AppDatabase db = AppDatabase.getDatabase(this);
                ArrayList<History> histories = new ArrayList<>("0".equals(catId)
                        ? db.favoriteDao().getAllFavorites() : db.recentDao().getAllRecents("serie"));
                String[] ids = MovieActivity.extractIds(histories);
                // Back on the UI thread, load checks the id again because the user may have picked
                // another category while Room was reading.
                runOnUiThread(() -> load(id, catId, ids, true));
            });
        } else {
            // Downloaded categories need no stored ids, so an empty array is passed and
            // fromHistory is false.
            load(id, catId, new String[0], false);
        }
    }

    private void load(int id, String catId, String[] ids, boolean fromHistory) {
        // Example: choosing Recent takes id 5, then choosing a category before Room answers takes
        // id 6; the Recent result arrives with 5 ≠ 6 and is ignored.
        if (id != loadId || isDestroyed()) return;
        loadSeries = new GetSeries(this, 1, catId, ids, fromHistory, new GetSeriesListener() {
            @Override
            public void onStart() {
                pb.setVisibility(View.VISIBLE);
            }

            @Override
            public void onEnd(String success, ArrayList<ItemSeries> list) {
                pb.setVisibility(View.GONE);
                // The list is cleared even on failure, so a failed load shows the empty view
                // rather than the previous category's series.
                arrayList.clear();
                if ("1".equals(success)) arrayList.addAll(list);
                adapter.notifyDataSetChanged();
                setEmpty();
            }
        });
        loadSeries.execute();
    }

    private void setEmpty() {
        // Grid and empty view are always toggled together, so exactly one of them is visible.
        rv.setVisibility(arrayList.isEmpty() ? View.GONE : View.VISIBLE);
        flEmpty.setVisibility(arrayList.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDestroy() {
        // Bumping the id makes any history result still in flight fail the check in load.
        loadId++;
        if (loadSeries != null) loadSeries.cancel();
        historyExecutor.shutdownNow();
        super.onDestroy();
    }
}
