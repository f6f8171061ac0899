/*
 * Robolectric tests that log in against a stub server and download the catalog through the app's
 * own loaders. They then drive the movie list, the category carousel, the details screen and the
 * player, checking what each shows. Most tests call loggedIn() and then download(false) first,
 * because the screens read the downloaded catalog. waitFor polls until background work has posted
 * its result. One test writes a copy of the stub data with no categories and starts the stub
 * server with it, so later syncs in that test get an empty category list.
 */
package com.belvivan.movies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import com.belvivan.StubTest;
import com.belvivan.R;
import com.belvivan.Util.SharedPref;
import com.belvivan.activity.DetailsMovieActivity;
import com.belvivan.activity.MovieActivity;
import com.belvivan.activity.MovieActivityCarousel;
import com.belvivan.activity.PlayerMovieActivity;
import com.belvivan.asyncTask.LoadMovies;
import com.belvivan.callback.Callback;
import com.belvivan.database.AppDatabase;
import com.belvivan.database.Recent;
import com.belvivan.database.RecentDao;
import com.belvivan.interfaces.SuccessListener;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Executors;

import stubserver.StubServer;

/** Movies: a downloaded category listed newest first, a movie's details and play. */
public class MoviesTest extends StubTest {

    /**
     * Runs the movie loader, or the series loader when series is true, and blocks until onEnd
     * fires. The one-element array lets the anonymous listener pass its result out of the
     * callback. Only the string "1" passes; any other value fails the assertion.
     */
    static void download(boolean series) {
        String[] result = {null};
        SuccessListener listener = new SuccessListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onEnd(String success) {
                result[0] = success;
            }
        };
        if (series) new com.belvivan.asyncTask.LoadSeries(context(), listener).execute();
        else new LoadMovies(context(), listener).execute();
        // Polls until the listener has stored a result; onStart is ignored.
        waitFor(() -> result[0] != null);
        assertEquals("1", result[0]);
    }

    @Test
    public void categoryListsItsMoviesNewestAddedFirst() {
        loggedIn();
        download(false);
        MovieActivity activity = Robolectric.buildActivity(MovieActivity.class).setup().get();
        RecyclerView rv = activity.findViewById(R.id.rv);
        // The default category, Action, holds two movies in the stub data, so a count of 2 means
        // its list has loaded.
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 2);
        assertEquals("Action", ((TextView) activity.findViewById(R.id.tv_page_sub_title)).getText().toString());
        // A fixed measure and layout makes the RecyclerView create child rows, so getChildAt(0)
        // and getChildAt(1) have views to read.
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 1000);
        // added 1719792000 before 1717200000
        assertEquals("Stub Speed", ((TextView) rv.getChildAt(0).findViewById(R.id.tv_movie_title)).getText().toString());
        assertEquals("The Stub Matrix", ((TextView) rv.getChildAt(1).findViewById(R.id.tv_movie_title)).getText().toString());
    }

    /**
     * Lays the list out through laidOut and reads the title of the first row. Called inside
     * waitFor, so each poll sees the current first row after any reload.
     */
    static String firstTitle(RecyclerView rv) {
        return ((TextView) laidOut(rv).getChildAt(0).findViewById(R.id.tv_movie_title)).getText().toString();
    }

    @Test
    public void filterReloadsASingleCategoryOldestFirst() {
        loggedIn();
        download(false);
        // Passes the category explicitly; id 10 is the same id the carousel test expects for
        // Action.
        Intent intent = new Intent(context(), MovieActivity.class).putExtra("item_id", 10).putExtra("item_name", "Action");
        MovieActivity activity = Robolectric.buildActivity(MovieActivity.class, intent).setup().get();
        RecyclerView rv = activity.findViewById(R.id.rv);
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 2);
        // Opens the filter dialog, picks oldest-to-first, then submits. Each lookup takes the
        // latest dialog, which is the filter dialog opened here.
        activity.findViewById(R.id.iv_filter).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_oldest_to_first).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_submit_filter).performClick();
        // Oldest first puts The Stub Matrix (added 1717200000) ahead of Stub Speed (1719792000),
        // the reverse of the default order.
        waitFor(() -> "The Stub Matrix".equals(firstTitle(rv)));
    }

    /** A sync goes back to the first category; rows of categories the server no longer has stop answering taps. */
    @Test
    public void railSyncShowsTheFirstCategoryAndDropsGoneOnes() throws Exception {
        loggedIn();
        download(false);
        MovieActivity activity = Robolectric.buildActivity(MovieActivity.class).setup().get();
        // rv lists the movies and cats is the category rail beside it.
        RecyclerView rv = activity.findViewById(R.id.rv), cats = activity.findViewById(R.id.rv_cat);
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 2);
        laidOut(cats).findViewHolderForAdapterPosition(3).itemView.performClick(); // Comedy
        waitFor(() -> "Stub Comedy Night".equals(firstTitle(rv)));
        // The sync should bring the screen back to the first category, Action, with its two
        // movies.
        activity.findViewById(R.id.iv_sync).performClick();
        waitFor(() -> rv.getAdapter().getItemCount() == 2);
        assertEquals("Action", ((TextView) activity.findViewById(R.id.tv_page_sub_title)).getText().toString());

        // Reads the stub data from the stub.data system property, or stubs/data.json by default,
        // and replaces vod.categories with an empty array.
        JsonObject data = JsonParser.parseString(Files.readString(Path.of(System.getProperty("stub.data", "stubs/data.json")))).getAsJsonObject();
        data.getAsJsonObject("vod").add("categories", new JsonArray());
        Path file = Files.createTempFile("data", ".json");
        file.toFile().deleteOnExit();
        // Writes the changed data to a temporary file and starts the stub server with it on
        // stub.port, or 18080 by default.
        StubServer.start(Integer.getInteger("stub.port", 18080), Files.writeString(file, data.toString()).toString());
        // Keeps the Comedy row's view from before the sync so it can still be tapped after the
        // rail has emptied.
        View comedy = laidOut(cats).findViewHolderForAdapterPosition(3).itemView;
        activity.findViewById(R.id.iv_sync).performClick();
        waitFor(() -> cats.getAdapter().getItemCount() == 0);
        // Taps the stale row. waitFor(() -> true) runs whatever the tap posted; the test passes as
        // long as none of that throws.
        comedy.performClick();
        waitFor(() -> true); // runs what the tap posts
    }

    @Test
    public void syncEndingAfterTheScreenClosedShowsNoDialog() {
        SharedPref pref = loggedIn();
        download(false);
        ActivityController<MovieActivity> movies = Robolectric.buildActivity(MovieActivity.class).setup();
        RecyclerView rv = movies.get().findViewById(R.id.rv);
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 2);
        movies.get().findViewById(R.id.iv_sync).performClick();
        // Closes the screen while the sync it started is still running.
        movies.pause().stop().destroy();
        // The stored current value for movies becomes non-empty once the sync has finished, so the
        // dialog count is checked only after that.
        waitFor(() -> !pref.getCurrent(Callback.TAG_MOVIE).isEmpty());
        // only the category load's, before the screen closed
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land")
    public void carouselShowsEachCategoryAsACardAndOpensIt() {
        loggedIn();
        download(false);
        MovieActivityCarousel activity = Robolectric.buildActivity(MovieActivityCarousel.class).setup().get();
        RecyclerView carousel = activity.findViewById(R.id.carousel);
        // Three categories should appear as cards, and the first card must be bound before it is
        // read.
        waitFor(() -> carousel.getAdapter().getItemCount() == 3 && carousel.findViewHolderForAdapterPosition(0) != null);
        View action = carousel.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Action", ((TextView) action.findViewById(R.id.tv_cat)).getText().toString());
        // The count matches the two Action movies.
        assertEquals("2", ((TextView) action.findViewById(R.id.tv_cat_count)).getText().toString());
        // Each card is narrower than half the carousel, so more than one card fits across.
        assertTrue(action.getWidth() < carousel.getWidth() / 2);
        action.performClick();
        // Robolectric records the started intent instead of launching the screen, so its target
        // and extras can be checked.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MovieActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(10, next.getIntExtra("item_id", 0));
    }

    @Test
    public void detailsLoadAndPlayGivesThePlayerTheMovieUrl() throws Exception {
        loggedIn();
        // ten films already in recents, after a live channel
        RecentDao recents = AppDatabase.getDatabase(context()).recentDao();
        offMainThread(() -> {
            // One live entry, then ten movie entries m1 to m10.
            recents.insert(new Recent("101", "live"));
            for (int i = 1; i <= 10; i++) recents.insert(new Recent("m" + i, "movie"));
            return null;
        });
        // The extras the details screen reads. The play URL is built from stream_id and
        // container_extension.
        Intent intent = new Intent(context(), DetailsMovieActivity.class)
                .putExtra("stream_id", "1001").putExtra("stream_name", "The Stub Matrix").putExtra("stream_icon", "")
                .putExtra("stream_rating", "8.7").putExtra("tmdb", 603).putExtra("container_extension", "mp4");
        DetailsMovieActivity details = Robolectric.buildActivity(DetailsMovieActivity.class, intent).setup().get();
        TextView plot = details.findViewById(R.id.tv_plot);
        waitFor(() -> plot.getText().length() > 0);
        assertEquals("A hacker learns the truth.", plot.getText().toString());
        assertEquals("Action, Sci-Fi", ((TextView) details.findViewById(R.id.tv_genre)).getText().toString());

        details.findViewById(R.id.tv_play_movie).performClick();
        Intent play = shadowOf(details).getNextStartedActivity();
        assertEquals(PlayerMovieActivity.class.getName(), play.getComponent().getClassName());
        ActivityController<PlayerMovieActivity> player = Robolectric.buildActivity(PlayerMovieActivity.class, play).setup();
        PlayerView view = player.get().findViewById(R.id.nSoftsPlayerView);
        // The expected URL traces as SERVER + "movie/demo/demo123/" + "1001" + "." + "mp4".
        assertEquals(SERVER + "movie/demo/demo123/1001.mp4",
                view.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
        // the recent list gets the movie in place of the oldest film; the live channel stays
        waitFor(() -> "1001".equals(firstRecentMovie()));
        // After playing, the list still holds 10 movies and 1 live entry, so adding 1001 replaced
        // a movie rather than growing the list.
        assertEquals(10, (int) offMainThread(() -> recents.getRecentCount("movie")));
        assertEquals(1, (int) offMainThread(() -> recents.getRecentCount("live")));
        // Tears the player down at the end of the test.
        player.pause().stop().destroy();
    }

    /** Room refuses the main thread, so the recent list is read on another one. */
    private static String firstRecentMovie() {
        // A new single-thread executor is used on each call, and get() blocks until the query
        // returns. Any failure is rethrown as AssertionError so the test fails instead of hanging.
        try {
            return Executors.newSingleThreadExecutor().submit(() -> {
                List<Recent> recents = AppDatabase.getDatabase(context()).recentDao().getAllRecents("movie");
                // Returns null when there are no movie recents, which keeps waitFor polling.
                // Otherwise it returns the first entry the DAO lists, which should be 1001 after
                // play.
                return recents.isEmpty() ? null : recents.get(0).getIdObject();
            }).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void unknownMovieShowsNoDetails() {
        loggedIn();
        // Stream 9999 is not in the stub data, and the intent carries no tmdb or container extras.
        Intent intent = new Intent(context(), DetailsMovieActivity.class).putExtra("stream_id", "9999").putExtra("stream_name", "Gone");
        DetailsMovieActivity details = Robolectric.buildActivity(DetailsMovieActivity.class, intent).setup().get();
        // Waits for the progress bar to stop showing, which marks the end of the failed load.
        waitFor(() -> details.findViewById(R.id.pb).getVisibility() != android.view.View.VISIBLE);
        assertTrue(((TextView) details.findViewById(R.id.tv_plot)).getText().length() == 0);
        // The title still comes from the intent's stream_name even though no details loaded.
        assertEquals("Gone", ((TextView) details.findViewById(R.id.tv_title)).getText().toString());
    }
}
