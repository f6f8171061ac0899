/*
 * Drives the series screens under Robolectric after loggedIn(), with every test opening series 501
 * through details(). The details screen lists seasons and episodes, and tapping an episode starts
 * the player screen. That screen's intent is launched twice to check the resume prompt, and a
 * third test checks the favourite icon while background work is held by latches. A last test runs
 * GetSeries directly and checks the order of the series it returns.
 */
package com.belvivan.movies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import com.belvivan.StubTest;
import com.belvivan.R;
import com.belvivan.activity.DetailsSeriesActivity;
import com.belvivan.activity.PlayerEpisodesActivity;
import com.belvivan.asyncTask.GetSeries;
import com.belvivan.callback.Callback;
import com.belvivan.database.AppDatabase;
import com.belvivan.database.Favorite;
import com.belvivan.interfaces.GetSeriesListener;
import com.belvivan.item.ItemSeries;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

/** Series: seasons and episodes of a series, an episode played and resumed, the list order. */
public class SeriesTest extends StubTest {

    /**
     * setup() takes the activity through create, start and resume, so its views exist when the
     * test reads them; the extras name series 501 with its title and rating.
     */
    private static DetailsSeriesActivity details() {
        Intent intent = new Intent(context(), DetailsSeriesActivity.class).putExtra("series_id", "501")
                .putExtra("series_name", "Stub Kingdom").putExtra("series_rating", "8.1").putExtra("series_cover", "");
        return Robolectric.buildActivity(DetailsSeriesActivity.class, intent).setup().get();
    }

    @Test
    public void seasonsAndEpisodesListed() {
        loggedIn();
        DetailsSeriesActivity activity = details();
        RecyclerView seasons = activity.findViewById(R.id.rv_seasons), episodes = activity.findViewById(R.id.rv_episodes);
        // The season list fills in the background, so the count is waited on; the episode count is
        // read only after two seasons are shown, and before any season is tapped it is 2.
        waitFor(() -> seasons.getAdapter().getItemCount() == 2);
        assertEquals(2, episodes.getAdapter().getItemCount());
        // laidOut(seasons) is used so that getChildAt returns row views; child 1 is the second
        // season.
        assertEquals("Season 2", ((TextView) laidOut(seasons).getChildAt(1).findViewById(R.id.tv_season_name)).getText().toString());
        // The episode count is asserted right after the click with no wait, so picking Season 2
        // has to swap the episode list at once, from 2 rows to 1.
        seasons.getChildAt(1).performClick();
        assertEquals(1, episodes.getAdapter().getItemCount());
        // The row title joins the series name, the SxxEyy code and the episode title with " - ".
        assertEquals("Stub Kingdom - S02E01 - The North Remembers",
                ((TextView) laidOut(episodes).getChildAt(0).findViewById(R.id.tv_episodes)).getText().toString());
    }

    @Test
    public void episodePlayedThenResumedAtItsSavedPosition() {
        loggedIn();
        DetailsSeriesActivity activity = details();
        RecyclerView episodes = activity.findViewById(R.id.rv_episodes);
        waitFor(() -> episodes.getAdapter().getItemCount() == 2);
        // The second episode row is tapped; the started intent is kept in play and launched twice
        // below, and Callback.playPosEpisodes holds the tapped index, 1.
        laidOut(episodes).getChildAt(1).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(1, Callback.playPosEpisodes);

        // First play: no saved position, so no prompt; the episode's URL is played from 0.
        ActivityController<PlayerEpisodesActivity> first = Robolectric.buildActivity(PlayerEpisodesActivity.class, play).setup();
        assertNull(ShadowDialog.getLatestDialog());
        Player player = ((PlayerView) first.get().findViewById(R.id.nSoftsPlayerView)).getPlayer();
        assertEquals(SERVER + "series/demo/demo123/50102.mkv", player.getCurrentMediaItem().localConfiguration.uri.toString());
        // 7000 ms is the position the second launch must resume at; it has to be stored by the
        // time destroy returns, since the next launch reads it.
        player.seekTo(7000);
        first.pause().stop().destroy();

        // Second play: the prompt appears; resume starts at the saved position.
        ActivityController<PlayerEpisodesActivity> second = Robolectric.buildActivity(PlayerEpisodesActivity.class, play).setup();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertNotNull(prompt);
        Player again = ((PlayerView) second.get().findViewById(R.id.nSoftsPlayerView)).getPlayer();
        // Until the prompt is answered the new player has no media item, so nothing plays before
        // the choice.
        assertNull(again.getCurrentMediaItem());
        // btn_dialog_submit is the resume choice; after it the player sits at 7000 on the same
        // episode URL.
        prompt.findViewById(R.id.btn_dialog_submit).performClick();
        assertEquals(7000, again.getCurrentPosition());
        assertEquals(SERVER + "series/demo/demo123/50102.mkv", again.getCurrentMediaItem().localConfiguration.uri.toString());
    }

    @Test
    public void favouriteShownAndToggledWhileTheDatabaseIsSlow() throws Exception {
        loggedIn();
        AppDatabase db = AppDatabase.getDatabase(context());
        // Room refuses queries on the main thread by default, so the favourite row for 501 is
        // inserted through offMainThread before the screen opens.
        offMainThread(() -> {
            db.favoriteDao().insert(new Favorite("501"));
            return null;
        });
        DetailsSeriesActivity activity = details();
        RecyclerView episodes = activity.findViewById(R.id.rv_episodes);
        waitFor(() -> episodes.getAdapter().getItemCount() == 2);
        laidOut(episodes).getChildAt(1).performClick();
        // The latch is taken before the player screen is set up and released after, so its
        // favourite lookup starts while held; the icon turning ic_favorite after release shows the
        // stored row was read.
        CountDownLatch reading = holdAsyncTasks();
        ImageView fav = Robolectric.buildActivity(PlayerEpisodesActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get().findViewById(R.id.exo_fav);
        reading.countDown();
        waitFor(() -> shadowOf(fav.getDrawable()).getCreatedFromResId() == R.drawable.ic_favorite);
        // Removed and added back before either write is done: the second tap sees the first.
        CountDownLatch writing = holdAsyncTasks();
        fav.performClick();
        fav.performClick();
        writing.countDown();
        // Read with no wait after the release: two taps on a favourite must leave the icon on
        // ic_favorite.
        assertEquals(R.drawable.ic_favorite, shadowOf(fav.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void allSeriesListedLastModifiedFirst() {
        loggedIn();
        // The listing relies on MoviesTest.download(true), the same preparation the movies tests
        // use.
        MoviesTest.download(true);
        ArrayList<ItemSeries> result = new ArrayList<>();
        // onEnd copies the returned list into result; once any item has arrived, series 502 must
        // come before 501.
        new GetSeries(context(), 1, "", null, false, new GetSeriesListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onEnd(String success, ArrayList<ItemSeries> list) {
                result.addAll(list);
            }
        }).execute();
        waitFor(() -> !result.isEmpty());
        assertEquals("502", result.get(0).getSeriesID());
        assertEquals("501", result.get(1).getSeriesID());
    }
}
