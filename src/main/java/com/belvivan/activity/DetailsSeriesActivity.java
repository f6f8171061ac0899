/*
 * Shows the intent extras at once, then LoadSeriesID fetches the details, seasons and episodes;
 * onEnd fills in the details and groups the episodes by season number. Two RowAdapters read the
 * activity's own name and title lists directly: a horizontal row of seasons and a vertical list of
 * episodes. Choosing a season rebuilds the episode lists from allEpisodes. The favourite works as
 * on the movie screen, on a single database thread. Playing an episode puts that season's episodes
 * and the position into static fields of Callback, and the intent carries only the series id and
 * name.
 */
package com.belvivan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvivan.R;
import com.belvivan.Util.AppCompat;
import com.belvivan.Util.AppCompatActivity;
import com.belvivan.Util.FavoriteUiHelper;
import com.belvivan.asyncTask.LoadSeriesID;
import com.belvivan.callback.Callback;
import com.belvivan.database.AppDatabase;
import com.belvivan.database.Favorite;
import com.belvivan.interfaces.SeriesIDListener;
import com.belvivan.item.series.ItemEpisodes;
import com.belvivan.item.series.ItemInfoSeasons;
import com.belvivan.item.series.ItemSeasons;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One series (extras series_id, series_name, series_rating, series_cover): its details, seasons
 * and the episodes of the chosen season from the panel's get_series_info, and a favourite toggle.
 * An episode opens PlayerEpisodesActivity with that season's episodes.
 */
public class DetailsSeriesActivity extends AppCompatActivity {

    private String seriesId, seriesName;
    private TextView tvPlot, tvGenre, tvRating;
    private ImageView ivFav;
    private ProgressBar pb;
    private boolean isFavorite = false;
    private LoadSeriesID loadSeriesID;
    private AppDatabase db;
    private final ExecutorService dbExecutor = Executors.newSingleThreadExecutor();
    /** Season numbers, in the order their episodes came. */
    private final ArrayList<String> seasons = new ArrayList<>();
    /**
     * Index-aligned with seasons; the season adapter shows this list.
     */
    private final ArrayList<String> seasonNames = new ArrayList<>();
    /**
     * Every episode from the reply, across all seasons.
     */
    private final ArrayList<ItemEpisodes> allEpisodes = new ArrayList<>();
    /** The episodes of the selected season, as the list shows them. */
    private final ArrayList<ItemEpisodes> episodes = new ArrayList<>();
    /**
     * Index-aligned with episodes; the episode adapter shows this list, so a row's position is
     * also its index in episodes.
     */
    private final ArrayList<String> episodeTitles = new ArrayList<>();
    private RowAdapter seasonAdapter, episodeAdapter;

    @Override
    public int setLayoutResourceId() {
        return R.layout.activity_details_series;
    }

    @Override
    public int setAppCompat() {
        return AppCompat.COMPAT();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        seriesId = getIntent().getStringExtra("series_id");
        seriesName = getIntent().getStringExtra("series_name");
        db = AppDatabase.getDatabase(this);

        ((TextView) findViewById(R.id.tv_title)).setText(seriesName);
        tvPlot = findViewById(R.id.tv_plot);
        tvGenre = findViewById(R.id.tv_genre);
        tvRating = findViewById(R.id.tv_rating_score);
        ivFav = findViewById(R.id.iv_fav);
        pb = findViewById(R.id.pb);
        setText(tvRating, getIntent().getStringExtra("series_rating"));
        loadCover(getIntent().getStringExtra("series_cover"));
        findViewById(R.id.iv_back_page).setOnClickListener(v -> finish());
        ivFav.setOnClickListener(v -> toggleFavorite());

        RecyclerView rvSeasons = findViewById(R.id.rv_seasons);
        rvSeasons.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        // The adapter keeps a reference to seasonNames, so changes to the list appear after a
        // notify call.
        seasonAdapter = new RowAdapter(R.layout.row_seasons_list, R.id.tv_season_name, seasonNames, this::showSeason);
        rvSeasons.setAdapter(seasonAdapter);
        RecyclerView rvEpisodes = findViewById(R.id.rv_episodes);
        rvEpisodes.setLayoutManager(new LinearLayoutManager(this));
        episodeAdapter = new RowAdapter(R.layout.row_episodes_list, R.id.tv_episodes, episodeTitles, this::playEpisode);
        rvEpisodes.setAdapter(episodeAdapter);

        dbExecutor.execute(() -> {
            boolean fav = false;
            for (Favorite f : db.favoriteDao().getAllFavorites()) fav |= f.getIdObject().equals(seriesId);
            boolean finalFav = fav;
            runOnUiThread(() -> showFavorite(finalFav));
        });

        loadSeriesID = new LoadSeriesID(this, seriesId, new SeriesIDListener() {
            @Override
            public void onStart() {
                pb.setVisibility(View.VISIBLE);
            }

            @Override
            public void onEnd(String success, ArrayList<ItemInfoSeasons> infos, ArrayList<ItemSeasons> seasonList, ArrayList<ItemEpisodes> episodeList) {
                pb.setVisibility(View.GONE);
                if (!"1".equals(success)) {
                    Toast.makeText(DetailsSeriesActivity.this, getString(R.string.err_server_not_connected), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!infos.isEmpty()) showInfo(infos.get(0));
                // Runs even when the lists are empty; in that case no season is selected and the
                // episode list stays empty.
                showSeasons(seasonList, episodeList);
            }
        });
        loadSeriesID.execute();
    }

    private void showInfo(ItemInfoSeasons info) {
        setText(tvPlot, info.getPlot());
        setText(tvGenre, info.getGenre());
        if (info.getRating() != null && !info.getRating().isEmpty()) setText(tvRating, info.getRating());
        if (info.getCover() != null && !info.getCover().isEmpty()) loadCover(info.getCover());
    }

    /** A season is listed when it has episodes; its name comes from the panel's seasons when given. */
    private void showSeasons(List<ItemSeasons> seasonList, List<ItemEpisodes> episodeList) {
        allEpisodes.addAll(episodeList);
        for (ItemEpisodes e : episodeList) {
            // Seasons are listed in the order they first appear, so episodes from seasons 2, 1, 2
            // give the list [2, 1].
            if (seasons.contains(e.getSeason())) continue;
            seasons.add(e.getSeason());
            // The default name is the season string followed by the number; it is used when the
            // panel gives no matching named season.
            String name = getString(R.string.season) + " " + e.getSeason();
            for (ItemSeasons s : seasonList) {
                // If several panel seasons match, the last one with a non-null name wins.
                if (Objects.equals(s.getSeasonNumber(), e.getSeason()) && s.getName() != null) name = s.getName();
            }
            seasonNames.add(name);
        }
        seasonAdapter.notifyDataSetChanged();
        // Selects the first-appearing season, which fills the episode list.
        if (!seasons.isEmpty()) showSeason(0);
    }

    private void showSeason(int position) {
        // Marks the row first; select redraws the season list.
        seasonAdapter.select(position);
        episodes.clear();
        episodeTitles.clear();
        for (ItemEpisodes e : allEpisodes) {
            // Objects.equals also matches episodes whose season number is null to a null season
            // entry.
            if (Objects.equals(e.getSeason(), seasons.get(position))) {
                episodes.add(e);
                episodeTitles.add(PlayerEpisodesActivity.cleanTitle(e.getTitle()));
            }
        }
        episodeAdapter.notifyDataSetChanged();
    }

    private void playEpisode(int position) {
        // The shared list is replaced, not appended to, so position indexes only this season's
        // episodes, as in the list shown.
        Callback.arrayListEpisodes.clear();
        Callback.arrayListEpisodes.addAll(episodes);
        Callback.playPosEpisodes = position;
        Intent intent = new Intent(this, PlayerEpisodesActivity.class);
        intent.putExtra("series_id", seriesId);
        intent.putExtra("series_name", seriesName);
        startActivity(intent);
    }

    private static void setText(TextView view, String text) {
        view.setText(text);
        view.setVisibility(text == null || text.trim().isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void loadCover(String url) {
        if (url != null && !url.trim().isEmpty())
            Glide.with(this).load(url).placeholder(R.drawable.bg_dark).error(R.drawable.bg_dark).into((ImageView) findViewById(R.id.iv_poster));
    }

    private void showFavorite(boolean fav) {
        isFavorite = fav;
        ivFav.setImageResource(fav ? R.drawable.ic_favorite : R.drawable.ic_favorite_border);
        ivFav.setSelected(fav);
    }

    private void toggleFavorite() {
        boolean add = !isFavorite;
        dbExecutor.execute(() -> {
            if (add) db.favoriteDao().insert(new Favorite(seriesId));
            else db.favoriteDao().deleteByIdObject(seriesId);
        });
        showFavorite(add);
        FavoriteUiHelper.show(this, add, seriesName, ivFav);
    }

    @Override
    public void onDestroy() {
        if (loadSeriesID != null) loadSeriesID.cancel();
        dbExecutor.shutdown();
        super.onDestroy();
    }

    /** One line of text per row (a season or an episode); the selected row is marked. */
    private static class RowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        interface Click {
            void onClick(int position);
        }

        private final int layout, textId;
        private final List<String> rows;
        private final Click click;
        /**
         * -1 means no row is selected.
         */
        private int selected = -1;

        RowAdapter(int layout, int textId, List<String> rows, Click click) {
            this.layout = layout;
            this.textId = textId;
            this.rows = rows;
            this.click = click;
        }

        void select(int position) {
            selected = position;
            // A full redraw updates both the old and the new selected row.
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // ViewHolder is abstract, so an empty anonymous subclass is used; text is looked up by
            // id on each bind.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView.findViewById(textId)).setText(rows.get(position));
            holder.itemView.setSelected(position == selected);
            holder.itemView.setOnClickListener(v -> {
                // The position is read at click time, not captured at bind time, so it stays
                // correct after the list changes. NO_POSITION, given while a layout is pending, is
                // ignored.
                int pos = holder.getBindingAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) click.onClick(pos);
            });
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }
    }
}
