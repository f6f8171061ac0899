/*
 * Robolectric tests that run on the fresh stubs and emptied tables StubTest provides. They drive
 * the shared classes through the app's own calls: the M3U parser, the category, recent and
 * favourite DAOs, JSHelper's live cache, and SharedPref's login and activation state. Every Room
 * call goes through offMainThread, as in the app.
 */
package com.belvivan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belvivan.Util.ApplicationUtil;
import com.belvivan.Util.Entry;
import com.belvivan.Util.Parser;
import com.belvivan.Util.SharedPref;
import com.belvivan.Util.helper.JSHelper;
import com.belvivan.database.AppDatabase;
import com.belvivan.database.Category;
import com.belvivan.database.CategoryDBClient;
import com.belvivan.database.CategoryDao;
import com.belvivan.database.Favorite;
import com.belvivan.database.Recent;
import com.belvivan.database.RecentDao;
import com.belvivan.item.live.ItemLive;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules the shared classes carry, through the calls the app makes. */
public class FoundationTest extends StubTest {

    @Test
    public void m3uEntriesKeepLogoGroupNameAndUrl() throws Exception {
        // The last URL has no #EXTINF line before it, so it must produce no entry. The comma
        // inside the quoted group-title must stay part of the title and not start the channel
        // name.
        List<Entry> entries = new Parser().parse(new BufferedReader(new StringReader("#EXTM3U\n"
                + "#EXTINF:-1 tvg-logo=\"http://l/1.png\" group-title=\"News, World\",News One\nhttp://s/1.ts\n"
                + "#EXTINF:-1,Bare\nhttp://s/2.ts\nhttp://s/orphan.ts\n")));
        assertEquals(2, entries.size());
        assertEquals("News One", entries.get(0).getChannelName());
        assertEquals("http://s/1.ts", entries.get(0).getChannelUri());
        assertEquals("http://l/1.png", entries.get(0).getTvgLogo());
        assertEquals("News, World", entries.get(0).getGroupTitle());
        // An entry without group-title must carry an empty string, not null.
        assertEquals("", entries.get(1).getGroupTitle());
    }

    @Test
    public void categoriesAreReplacedPerType() throws Exception {
        CategoryDao dao = CategoryDBClient.getInstance(context()).getAppDatabase().categoryDao();
        offMainThread(() -> {
            dao.insertCategory(new Category(1, "Live old", 1, 0, ""));
            dao.insertCategory(new Category(1, "Movies", 2, 0, ""));
            // Replacing type 1 must drop the old live row while the type-2 row survives.
            dao.replaceCategories(1, Arrays.asList(new Category(5, "Live new", 1, 1, ""), new Category(4, "Live first", 1, 0, "")));
            return null;
        });
        List<Category> live = offMainThread(() -> dao.getAllCategories(1));
        // The two new rows must come back as Live first, then Live new, which is the reverse of
        // the order they were passed in.
        assertEquals(Arrays.asList("Live first", "Live new"), Arrays.asList(live.get(0).getName(), live.get(1).getName()));
        assertEquals("Movies", offMainThread(() -> dao.getAllCategories(2)).get(0).getName());
    }

    @Test
    public void recentsAndFavouritesAreKeptPerTypeNewestFirst() throws Exception {
        AppDatabase db = AppDatabase.getDatabase(context());
        RecentDao recents = db.recentDao();
        offMainThread(() -> {
            recents.insert(new Recent("101", "live"));
            recents.insert(new Recent("1001", "movie"));
            recents.insert(new Recent("102", "live"));
            // Inserting 101 again must not add a second live row: the live count stays 2 and 101
            // becomes the newest.
            recents.insert(new Recent("101", "live"));
            db.favoriteDao().insert(new Favorite("101"));
            // Deleting an id that was never a favourite must leave the existing favourite in
            // place, so the count stays 1.
            db.favoriteDao().deleteByIdObject("102");
            return null;
        });
        assertEquals("101", offMainThread(() -> recents.getAllRecents("live")).get(0).getIdObject());
        assertEquals(2, (int) offMainThread(() -> recents.getRecentCount("live")));
        assertEquals(1, offMainThread(() -> db.favoriteDao().getAllFavorites()).size());
        offMainThread(() -> {
            recents.clearHistory();
            return null;
        });
        // clearHistory must empty every type, so the movie recent is gone too.
        assertEquals(0, (int) offMainThread(() -> recents.getRecentCount("movie")));
    }

    @Test
    public void liveCacheFiltersByCategoryAndKeepsTheIdsOrder() {
        // The fourth constructor argument is the category that getLive filters on; two of the
        // three channels share category 20.
        ArrayList<ItemLive> channels = new ArrayList<>(Arrays.asList(
                new ItemLive("B one", "1", "", "10", "live", 0), new ItemLive("a two", "2", "", "20", "live", 1),
                new ItemLive("C three", "3", "", "20", "live", 0)));
        JSHelper jsHelper = JSHelper.getInstance(context());
        jsHelper.addToLiveData("[]", channels.size(), channels);
        assertEquals(2, jsHelper.getLive("20", false, 0).size());
        // With the third argument set to 1, stream 2 must come first among category 20's channels.
        assertEquals("2", jsHelper.getLive("20", false, 1).get(0).getStreamID());
        // With an empty category and true, "a two" must come first, although "B one" was added
        // before it.
        assertEquals("a two", jsHelper.getLive("", true, 0).get(0).getName());
        // Id 99 is not in the cache and is skipped. The result follows the order of the given ids
        // (3, then 1), not the cache's order.
        ArrayList<ItemLive> favourites = jsHelper.getLiveFav(new String[]{"3", "99", "1"});
        assertEquals(Arrays.asList("3", "1"), Arrays.asList(favourites.get(0).getStreamID(), favourites.get(1).getStreamID()));
    }

    @Test
    public void loginDetailsGiveTheStreamUrls() {
        SharedPref sharedPref = loggedIn();
        assertEquals(SERVER, sharedPref.getServerURL());
        // The API endpoint is the server URL plus player_api.php, and ts is the one format in the
        // list loggedIn stores.
        assertEquals(SERVER + "player_api.php", sharedPref.getAPI());
        assertEquals("ts", sharedPref.getOutputFormat());
        // Episode URLs take the form server + series/user/password/id.extension, here
        // series/demo/demo123/50101.mkv.
        assertEquals(SERVER + "series/demo/demo123/50101.mkv", ApplicationUtil.getSeriesEpisodeUrl(
                sharedPref.getServerURL(), sharedPref.getUserName(), sharedPref.getPassword(), "50101", "mkv"));
    }

    @Test
    public void clearingTheActivationSessionClosesTheGate() {
        SharedPref sharedPref = loggedIn();
        sharedPref.setActivationToken("token");
        sharedPref.setRefreshToken("refresh");
        sharedPref.clearActivationSession();
        assertTrue(sharedPref.getActivationToken().isEmpty());
        assertTrue(sharedPref.getRefreshToken().isEmpty());
        assertFalse(sharedPref.isLogged());
        // Clearing the session empties both tokens and the logged flag but keeps the playlist's
        // user name.
        assertEquals("demo", sharedPref.getUserName());
    }
}
