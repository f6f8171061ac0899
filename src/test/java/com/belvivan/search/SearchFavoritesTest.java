/*
 * Tests the search, favourites and recents screens under Robolectric against catalogue data that
 * is downloaded before every test. The @Before method marks the session as logged in, opens the
 * Room database and starts the live, movie and series loaders together. Each loader's listener
 * writes its result into one slot of a shared three-slot array, and setup waits until all three
 * slots are filled. Search tests drive SearchActivity through its search field and read the counts
 * from TextViews. The favourites and recents tests put rows in through the DAOs away from the main
 * thread, and only then start FavoriteActivity.
 */
package com.belvivan.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvivan.R;
import com.belvivan.StubTest;
import com.belvivan.activity.DetailsMovieActivity;
import com.belvivan.activity.FavoriteActivity;
import com.belvivan.activity.SearchActivity;
import com.belvivan.asyncTask.LoadLive;
import com.belvivan.asyncTask.LoadMovies;
import com.belvivan.asyncTask.LoadSeries;
import com.belvivan.database.AppDatabase;
import com.belvivan.database.Favorite;
import com.belvivan.database.Recent;
import com.belvivan.interfaces.LiveListener;
import com.belvivan.interfaces.SuccessListener;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Search over the downloaded catalogue; favourites and recents listed from Room, history cleared. */
public class SearchFavoritesTest extends StubTest {

    private AppDatabase db;

    @Before
    public void download() throws Exception {
        loggedIn().setHomeBackground(SERVER + "media/home-background.jpg");
        db = AppDatabase.getDatabase(context());
        // Slot 0 is for live, 1 for movies and 2 for series; a slot stays null until its loader
        // reports, and waitFor polls for exactly that.
        String[] done = new String[3];
        new LoadLive(context(), new LiveListener() {
            public void onStart() {
            }

            public void onEnd(String success) {
                done[0] = success;
            }

            // A cancel also fills slot 0, so the wait still ends and the cancel message reaches
            // the check below, where it fails unless the message is "1".
            public void onCancel(String message) {
                done[0] = message;
            }
        }).execute();
        new LoadMovies(context(), listener(done, 1)).execute();
        new LoadSeries(context(), listener(done, 2)).execute();
        waitFor(() -> done[0] != null && done[1] != null && done[2] != null);
        // The three results are concatenated, so each loader must have reported "1"; for example
        // "110" from a failed series load fails here.
        assertEquals("111", done[0] + done[1] + done[2]);
    }

    /**
     * Writes a loader's result into slot i; this listener has no cancel callback.
     */
    private static SuccessListener listener(String[] done, int i) {
        return new SuccessListener() {
            public void onStart() {
            }

            public void onEnd(String success) {
                done[i] = success;
            }
        };
    }

    /**
     * Searches the whole decor view, so an id anywhere in the window is found.
     */
    private static String text(android.app.Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void findsChannelMovieAndSeriesByPartOfTheName() {
        // The first query comes in the "text" extra; in spite of its capitals and double space it
        // must still find one channel.
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class,
                new Intent(context(), SearchActivity.class).putExtra("text", "news  ONE")).setup().get();
        waitFor(() -> "1".equals(text(activity, R.id.tv_count_live)));
        assertEquals("Found 1 results", text(activity, R.id.tv_search_summary));

        search(activity, "STUB M");
        waitFor(() -> "1".equals(text(activity, R.id.tv_count_vod)));
        RecyclerView vod = activity.findViewById(R.id.recycle_vod);
        // A RecyclerView has no child views until it has been measured and laid out, so that is
        // done here by hand to make getChildAt(0) usable.
        vod.measure(0, 0);
        vod.layout(0, 0, 1000, 1000);
        assertEquals("The Stub Matrix", text(vod.getChildAt(0), R.id.tv_movie_title));
        vod.getChildAt(0).findViewById(R.id.cardmovie).performClick();
        // Runs the main looper past the delay, so the delayed start is recorded and
        // getNextStartedActivity can return it.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250)); // the launch waits 200 ms
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(DetailsMovieActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("1001", details.getStringExtra("stream_id"));

        search(activity, "kingdom");
        // The total count must also be 1, so "kingdom" matches a single item across all kinds, not
        // just a single series.
        waitFor(() -> "1".equals(text(activity, R.id.tv_count_serie)) && "1".equals(text(activity, R.id.tv_count_all)));
        RecyclerView series = activity.findViewById(R.id.recycle_serie);
        series.measure(0, 0);
        series.layout(0, 0, 1000, 1000);
        assertEquals("Stub Kingdom", text(series.getChildAt(0), R.id.tv_movie_title));
    }

    /**
     * Sets the query and then fires the keyboard's search action, the same path a user's key press
     * takes.
     */
    private static void search(SearchActivity activity, String query) {
        ((TextView) activity.findViewById(R.id.text_search)).setText(query);
        ((TextView) activity.findViewById(R.id.text_search)).onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void newSearchEmptiesTheShelvesAndDropsLateResultsOfTheOneBefore() throws Exception {
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class,
                new Intent(context(), SearchActivity.class).putExtra("text", "stub")).setup().get();
        // "stub" finds three movies, so the shelf has something to scroll.
        waitFor(() -> "3".equals(text(activity, R.id.tv_count_vod)));
        RecyclerView vod = activity.findViewById(R.id.recycle_vod);
        // An exact 50×500 size leaves room for only part of the shelf, so the scroll below
        // actually moves it.
        vod.measure(View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        vod.layout(0, 0, 50, 500);
        search(activity, "news one");
        vod.scrollBy(1000, 0); // the shelf scrolled before the new results came
        Thread.sleep(2000); // its scans post their results, which wait on the main looper
        String[] live = new String[1]; // read after those results, once the next search has begun
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> live[0] = text(activity, R.id.tv_count_live));
        // The runnable posted above has not yet run, so it and the late "news one" results are
        // both handled after this search starts.
        search(activity, "stub m");
        waitFor(() -> "1".equals(text(activity, R.id.tv_count_vod)));
        assertNotEquals("1", live[0]); // the channel count of "news one"
        // The second query matches no channel, so the live count is back to zero.
        assertEquals("0", text(activity, R.id.tv_count_live));
    }

    @Test
    public void favouriteFromThePlayerIsListed() throws Exception {
        // the same DAO call PlayerLiveActivity makes for its favourite toggle
        offMainThread(() -> {
            // Room rejects queries on the main thread unless that is allowed, so the inserts go
            // through offMainThread; the expected counts show one channel and one movie.
            db.favoriteDao().insert(new Favorite("201"));
            db.favoriteDao().insert(new Favorite("1002"));
            return null;
        });
        // Started after the inserts, so its first load already sees both rows.
        FavoriteActivity activity = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
        waitFor(() -> "1".equals(text(activity, R.id.tv_count_live)) && "1".equals(text(activity, R.id.tv_count_vod)));
        assertEquals("2 saved", text(activity, R.id.tv_header_total_count));
    }

    @Test
    public void historyCleared() throws Exception {
        offMainThread(() -> {
            db.recentDao().insert(new Recent("101", "live"));
            db.recentDao().insert(new Recent("501", "serie"));
            return null;
        });
        FavoriteActivity activity = Robolectric.buildActivity(FavoriteActivity.class,
                new Intent(context(), FavoriteActivity.class).putExtra("type", "recent")).setup().get();
        waitFor(() -> "2 recent items".equals(text(activity, R.id.tv_header_total_count)));
        activity.findViewById(R.id.ll_header_clear_history).performClick();
        // Clearing is confirmed in a dialog, and tv_do is the button that confirms it.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_do).performClick();
        waitFor(() -> "0 recent items".equals(text(activity, R.id.tv_header_total_count)));
        // Checks the table itself, not just the header; only the "live" recents are read back.
        assertEquals(0, (int) offMainThread(() -> db.recentDao().getAllRecents("live").size()));
    }
}
