/*
 * Shows what the intent carried straight away, then runs LoadMovieID, whose onEnd fills in the
 * detail lines and may replace the rating, the poster and the container extension. Favourite
 * reads, favourite toggles and recent-list writes all run in turn on one database thread, while
 * the icon changes at once without waiting for the write. Play queues the recent-list write and
 * opens PlayerMovieActivity with the id, name and current extension. onDestroy cancels the load
 * and shuts the executor down; writes that are already queued still run.
 */
package com.belvivan.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belvivan.R;
import com.belvivan.Util.AppCompat;
import com.belvivan.Util.AppCompatActivity;
import com.belvivan.Util.FavoriteUiHelper;
import com.belvivan.asyncTask.LoadMovieID;
import com.belvivan.database.AppDatabase;
import com.belvivan.database.Favorite;
import com.belvivan.database.Recent;
import com.belvivan.interfaces.MovieIDListener;
import com.belvivan.item.movie.ItemInfoMovies;
import com.belvivan.item.movie.ItemMoviesData;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One movie: what the list knew (name, poster, rating), then the panel's details (get_vod_info),
 * a favourite toggle and play. Play adds the movie to the recent list and opens
 * PlayerMovieActivity.
 */
public class DetailsMovieActivity extends AppCompatActivity {

    /**
     * containerExtension starts as the intent value and is replaced by the panel's value once the
     * details arrive; play sends whichever is current.
     */
    private String streamId, streamName, containerExtension;
    private TextView tvPlot, tvGenre, tvCast, tvDirected, tvRelease, tvDuration, tvRating;
    private ImageView ivFav;
    private ProgressBar pb;
    /**
     * Stays false until the database check posts back, so a tap before then adds the movie.
     */
    private boolean isFavorite = false;
    private LoadMovieID loadMovieID;
    private AppDatabase db;
    // One thread keeps the favourite and recent writes in the order they were made.
    private final ExecutorService dbExecutor = Executors.newSingleThreadExecutor();

    @Override
    public int setLayoutResourceId() {
        return R.layout.activity_details_movie;
    }

    @Override
    public int setAppCompat() {
        return AppCompat.COMPAT();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        streamId = intent.getStringExtra("stream_id");
        streamName = intent.getStringExtra("stream_name");
        containerExtension = intent.getStringExtra("container_extension");
        db = AppDatabase.getDatabase(this);

        ((TextView) findViewById(R.id.tv_title)).setText(streamName);
        tvPlot = findViewById(R.id.tv_plot);
        tvGenre = findViewById(R.id.tv_genre);
        tvCast = findViewById(R.id.tv_cast);
        tvDirected = findViewById(R.id.tv_directed);
        tvRelease = findViewById(R.id.tv_release);
        tvDuration = findViewById(R.id.tv_duration);
        tvRating = findViewById(R.id.tv_rating_score);
        ivFav = findViewById(R.id.iv_fav);
        pb = findViewById(R.id.pb);
        // The list's rating shows first; showInfo replaces it only with a non-empty value from the
        // panel.
        setText(tvRating, intent.getStringExtra("stream_rating"));
        loadPoster(intent.getStringExtra("stream_icon"));

        findViewById(R.id.iv_back_page).setOnClickListener(v -> finish());
        ivFav.setOnClickListener(v -> toggleFavorite());
        View play = findViewById(R.id.tv_play_movie);
        play.setOnClickListener(v -> play());
        play.requestFocus();

        dbExecutor.execute(() -> {
            boolean fav = false;
            // Scans every favourite; the movie is a favourite if any entry's id equals streamId.
            for (Favorite f : db.favoriteDao().getAllFavorites()) fav |= f.getIdObject().equals(streamId);
            boolean finalFav = fav;
            // The result is posted back because views may only be changed on the main thread.
            runOnUiThread(() -> showFavorite(finalFav));
        });

        loadMovieID = new LoadMovieID(this, streamId, new MovieIDListener() {
            @Override
            public void onStart() {
                pb.setVisibility(View.VISIBLE);
            }

            @Override
            public void onEnd(String success, ArrayList<ItemInfoMovies> infos, ArrayList<ItemMoviesData> data) {
                pb.setVisibility(View.GONE);
                // Any success value other than "1" counts as a failure, and the screen keeps only
                // what the intent carried.
                if (!"1".equals(success)) {
                    Toast.makeText(DetailsMovieActivity.this, getString(R.string.err_server_not_connected), Toast.LENGTH_SHORT).show();
                    return;
                }
                // Only the first info entry is used.
                if (!infos.isEmpty()) showInfo(infos.get(0));
                // The panel's movie_data names the file actually served.
                if (!data.isEmpty() && data.get(0).getContainerExtension() != null)
                    containerExtension = data.get(0).getContainerExtension();
            }
        });
        loadMovieID.execute();
    }

    private void showInfo(ItemInfoMovies info) {
        setText(tvPlot, info.getPlot());
        setText(tvGenre, info.getGenre());
        setText(tvCast, info.getCast());
        setText(tvDirected, info.getDirector());
        setText(tvRelease, info.getReleaseDate());
        setText(tvDuration, info.getDuration());
        if (info.getRating() != null && !info.getRating().isEmpty()) setText(tvRating, info.getRating());
        if (info.getMovieImage() != null && !info.getMovieImage().isEmpty()) loadPoster(info.getMovieImage());
    }

    /** Empty values hide their line instead of showing a blank. */
    private static void setText(TextView view, String text) {
        view.setText(text);
        // A value made only of whitespace also hides its line.
        view.setVisibility(text == null || text.trim().isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void loadPoster(String url) {
        // A null or blank URL leaves the current poster in place; Glide shows bg_dark while
        // loading and on failure.
        if (url != null && !url.trim().isEmpty())
            Glide.with(this).load(url).placeholder(R.drawable.bg_dark).error(R.drawable.bg_dark).into((ImageView) findViewById(R.id.iv_poster));
    }

    private void showFavorite(boolean fav) {
        isFavorite = fav;
        ivFav.setImageResource(fav ? R.drawable.ic_favorite : R.drawable.ic_favorite_border);
        ivFav.setSelected(fav);
    }

    private void toggleFavorite() {
        // The new state is worked out on the UI thread, and showFavorite flips isFavorite at once,
        // so fast repeated taps alternate between add and delete in the order they were made.
        boolean add = !isFavorite;
        dbExecutor.execute(() -> {
            if (add) db.favoriteDao().insert(new Favorite(streamId));
            else db.favoriteDao().deleteByIdObject(streamId);
        });
        showFavorite(add);
        FavoriteUiHelper.show(this, add, streamName, ivFav);
    }

    private void play() {
        // The recent list keeps ten entries: the oldest goes before a new one is added.
        dbExecutor.execute(() -> {
            // With ten movie entries already stored, the oldest is deleted and then the new one is
            // inserted, so the count stays at ten. Doing the count and the insert in one task on
            // the single thread keeps back-to-back plays from both seeing nine.
            if (db.recentDao().getRecentCount("movie") >= 10) {
                Recent oldest = db.recentDao().getOldestRecent("movie");
                if (oldest != null) db.recentDao().delete(oldest);
            }
            db.recentDao().insert(new Recent(streamId, "movie"));
        });
        Intent intent = new Intent(this, PlayerMovieActivity.class);
        intent.putExtra("stream_id", streamId);
        intent.putExtra("stream_name", streamName);
        // If the details have not loaded yet, this is still the intent's extension.
        intent.putExtra("container_extension", containerExtension);
        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        if (loadMovieID != null) loadMovieID.cancel();
        // shutdown takes no new tasks but lets queued favourite and recent writes finish.
        dbExecutor.shutdown();
        super.onDestroy();
    }
}
