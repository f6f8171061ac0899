/*
 * Robolectric tests drive the home screen against the local stub server that StubTest provides,
 * and every account-dependent test calls loggedIn() before building the activity. The static
 * helpers build the screen, click side-menu entries by adapter position, start catalogue downloads
 * and wait for them, and read stored categories from Room; SettingsTest reuses stubData and
 * cacheAndWifiScreen. Started screens are read with the shadow's getNextStartedActivity, which
 * removes one intent per call, so the loops read one intent after each click. Much of the work
 * runs in the background, so assertions wait through waitFor or waitForRoom before checking.
 */
package com.belvivan.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvivan.R;
import com.belvivan.StubTest;
import com.belvivan.Util.SharedPref;
import com.belvivan.Util.helper.JSHelper;
import com.belvivan.activation.ProviderDnsClient;
import com.belvivan.activity.FavoriteActivity;
import com.belvivan.activity.LiveTvActivity;
import com.belvivan.activity.LiveTvActivityCarousel;
import com.belvivan.activity.MatchCategoriesActivity;
import com.belvivan.activity.MovieActivity;
import com.belvivan.activity.NetworkSpeedActivity;
import com.belvivan.activity.NotificationsActivity;
import com.belvivan.activity.ParentalControlActivity;
import com.belvivan.activity.ProfileActivity;
import com.belvivan.activity.RegistrationActivity;
import com.belvivan.activity.SearchActivity;
import com.belvivan.activity.SeriesActivity;
import com.belvivan.activity.UI.BlackPantherActivity;
import com.belvivan.activity.UsersListActivity;
import com.belvivan.callback.Callback;
import com.belvivan.database.AppDatabase;
import com.belvivan.database.Category;
import com.belvivan.database.CategoryDBClient;
import com.belvivan.database.FilteredId;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import stubserver.StubServer;

/** The home screen against the stub panel and provider API. */
@Config(qualifiers = "w1280dp-h720dp-land")
public class HomeTest extends StubTest {


    /** Restarts the stub server with a copy of its data edited by edit. */
    static void stubData(Consumer<JsonObject> edit) throws Exception {
        // The file comes from the stub.data system property, defaulting to stubs/data.json, and is
        // parsed as UTF-8; edit changes only this parsed tree, so the source file on disk is left
        // as it was.
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(System.getProperty("stub.data", "stubs/data.json"))), StandardCharsets.UTF_8)).getAsJsonObject();
        edit.accept(data);
        // A temporary copy receives the edited JSON and is removed when the JVM exits, so each
        // call gets its own file.
        File file = File.createTempFile("data", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        // This uses the same stub.port property and 18080 default as LiveTest's restart, so the
        // app keeps reaching the server on one port.
        StubServer.start(Integer.getInteger("stub.port", 18080), file.getPath());
    }

    /**
     * setup() runs the activity through create, start and resume before returning it, so log in
     * first if the screen should see an account.
     */
    static BlackPantherActivity home() {
        return Robolectric.buildActivity(BlackPantherActivity.class).setup().get();
    }

    /**
     * A view at id that is not a TextView makes the cast throw ClassCastException.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Opens the side menu and clicks its entry at position. */
    static void menu(BlackPantherActivity a, int position) {
        // RecyclerView only creates view holders while it lays itself out, so the carousel is
        // measured and laid out by hand at 600 by 3000 px; otherwise
        // findViewHolderForAdapterPosition returns null. That height has to cover the highest
        // position the tests click, which is 12.
        a.findViewById(R.id.lin_param).performClick();
        RecyclerView rv = a.findViewById(R.id.carousel);
        rv.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 600, 3000);
        // If the 3000 px layout does not reach position, the holder is null and this line throws
        // NullPointerException.
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** A cache file to be cleared, and a settings app that answers the Wi-Fi screen (the menu opens that only if one does). */
    static File cacheAndWifiScreen() throws Exception {
        // The package and class names only give the ResolveInfo a target; registering it for
        // ACTION_WIFI_SETTINGS makes that intent resolve through the shadow package manager.
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.android.settings";
        settings.activityInfo.name = "WifiSettings";
        shadowOf(context().getPackageManager()).addResolveInfoForIntent(new Intent(Settings.ACTION_WIFI_SETTINGS), settings);
        // The 4096 zero bytes only make the file exist; callers treat its disappearance as the
        // sign that the cache was cleared.
        File cached = new File(context().getCacheDir(), "image.bin");
        Files.write(cached.toPath(), new byte[4096]);
        return cached;
    }

    /** Clicks a catalogue row and waits for its download to end. */
    static void download(BlackPantherActivity a, int row, int progress) {
        // WRITE_EXTERNAL_STORAGE is granted before the click, so the row's download runs with that
        // permission already held.
        shadowOf((Application) context()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.findViewById(row).performClick();
        // The progress bar goes GONE both when a download succeeds and when it fails, so this also
        // returns after the failing download in unreachablePanelShowsTheRowsFailure.
        waitFor(() -> a.findViewById(progress).getVisibility() == View.GONE);
    }

    /**
     * Room is queried through offMainThread because Room refuses main-thread queries by default.
     * Names keep the stored order, so callers compare whole lists; as the assertions show, type 1
     * is live, 2 is movies and 3 is series.
     */
    static List<String> categories(int type) throws Exception {
        List<String> names = new ArrayList<>();
        for (Category c : offMainThread(() -> CategoryDBClient.getInstance(context()).getAppDatabase().categoryDao().getAllCategories(type))) names.add(c.getName());
        return names;
    }

    @Test
    public void homeShowsTheProvidersCardsNewsAndAccount() {
        loggedIn();
        boolean[] done = {false};
        // The provider's base URL is fetched and awaited before home is built, so the cards and
        // news come from the provider API.
        ProviderDnsClient.fetchProviderDns(context(), new ProviderDnsClient.DnsCallback() {
            public void onSuccess(String baseUrl) { done[0] = true; }
            public void onError(String error) { throw new AssertionError(error); }
        });
        waitFor(() -> done[0]);
        BlackPantherActivity a = home();
        LinearLayout row = a.findViewById(R.id.dashboard_card_row);
        List<String> shown = new ArrayList<>();
        // Only visible cards are collected, by their tags and in layout order, so a hidden card
        // drops out of the expected list.
        for (int i = 0; i < row.getChildCount(); i++) if (row.getChildAt(i).getVisibility() == View.VISIBLE) shown.add((String) row.getChildAt(i).getTag());
        assertEquals(List.of("live", "movies", "series", "events"), shown);
        assertTrue(text(a, R.id.tv_user_name).contains("2028"));
        assertEquals(a.getString(R.string.dashboard_connected), a.findViewById(R.id.iv_wifi).getContentDescription());
        // The date line must read as a word, a comma, a day number, a month word and a four-digit
        // year.
        assertTrue(text(a, R.id.iv_app_date).matches("\\w+, \\d+ \\w+ \\d{4}"));
        // The news banner fills in asynchronously. The ticker's content description holds the
        // headlines shown, and the draft and popup entries from the stub data must be left out.
        waitFor(() -> a.findViewById(R.id.dashboard_news_banner).getVisibility() == View.VISIBLE);
        String news = a.findViewById(R.id.dashboard_news_ticker).getContentDescription().toString();
        assertTrue(news.contains("New channels added this week") && !news.contains("Draft headline") && !news.contains("Popup offer"));
    }

    @Test
    public void catalogueRowsDownloadLiveMoviesAndSeriesIntoTheStores() throws Exception {
        SharedPref pref = loggedIn();
        // With auto-hide on, the download records the adult live category, id 3, as a filtered id
        // of type 1, which the wait further down checks for.
        pref.setAutoHide(true);
        BlackPantherActivity a = home();
        // The three rows download one after another, and each waits for its own progress bar
        // before the next click.
        download(a, R.id.ll_tv_auto_renew, R.id.pb_live_tv);
        download(a, R.id.ll_movie_auto_renew, R.id.pb_movie);
        download(a, R.id.ll_series_auto_renew, R.id.pb_serials);
        JSHelper js = JSHelper.getInstance(context());
        assertTrue(js.getLive("", false, 0).size() > 0 && js.getMovies("").size() > 0 && js.getSeries("").size() > 0);
        // The adult categories are still stored. Hiding them is done through filtered ids, not by
        // leaving them out of the category table.
        assertEquals(List.of("News", "Sports", "Adult XXX"), categories(1));
        assertEquals(List.of("Action", "Comedy", "Adult Movies"), categories(2));
        assertEquals(List.of("Drama Series", "Kids", "Adult Series"), categories(3));
        // The filtered id is written in the background, so Room is polled until exactly one row of
        // type 1, for category 3, exists.
        waitForRoom(() -> {
            List<FilteredId> hidden = AppDatabase.getDatabase(context()).filteredIdDao().getFilteredIdsByType("1");
            return hidden.size() == 1 && hidden.get(0).getIdFiltered().equals("3");
        });
        // getCurrent holds a value once a type has been downloaded; the failure test checks that
        // it stays empty.
        assertTrue(!pref.getCurrent(Callback.TAG_SERIES).isEmpty());
        assertTrue(text(a, R.id.tv_tv_auto_renew).startsWith(a.getString(R.string.last_update)));
    }

    @Test
    public void withoutProviderCategoriesThePanelsAreStored() throws Exception {
        // Removing the app section takes the provider's categories away, so the live categories
        // come from the panel and must still be stored under the same names.
        stubData(d -> d.remove("app"));
        loggedIn();
        download(home(), R.id.ll_tv_auto_renew, R.id.pb_live_tv);
        assertEquals(List.of("News", "Sports", "Adult XXX"), categories(1));
    }

    @Test
    public void unreachablePanelShowsTheRowsFailure() {
        SharedPref pref = loggedIn();
        BlackPantherActivity a = home();
        // The server stops only after home is built, so the screen itself loads and only the movie
        // download fails.
        StubServer.stop();
        download(a, R.id.ll_movie_auto_renew, R.id.pb_movie);
        // After the failure the row's label goes back to the plain download-status text instead of
        // a last-update line.
        assertEquals(a.getString(R.string.dashboard_download_status), text(a, R.id.tv_movie_auto_renew));
        assertEquals(a.getString(R.string.err_server_not_connected), ShadowToast.getTextOfLatestToast());
        assertTrue(pref.getCurrent(Callback.TAG_MOVIE).isEmpty());
    }

    @Test
    public void listTypeAndPlayerTypeChooseWhatTheLiveCardOpens() {
        // The live catalogue gets a current date before home is built, because here the card is
        // expected to open a list screen.
        loggedIn().setCurrentDate(Callback.TAG_TV);
        BlackPantherActivity a = home();
        a.findViewById(R.id.select_live).performClick();
        assertEquals(LiveTvActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // Entry 9 is the list-type dialog; choosing its oldest-to-first option switches the live
        // card to the carousel screen.
        menu(a, 9);
        Dialog listType = ShadowDialog.getLatestDialog();
        listType.findViewById(R.id.tv_oldest_to_first).performClick();
        listType.findViewById(R.id.btn_submit_filter).performClick();
        a.findViewById(R.id.select_live).performClick();
        assertEquals(LiveTvActivityCarousel.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // Entry 12 is the player-type dialog; its newest-to-first option brings the live card back
        // to LiveTvActivity.
        menu(a, 12);
        Dialog player = ShadowDialog.getLatestDialog();
        player.findViewById(R.id.tv_newest_to_first).performClick();
        player.findViewById(R.id.btn_submit_filter).performClick();
        a.findViewById(R.id.select_live).performClick();
        assertEquals(LiveTvActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cardsOpenTheirScreens() {
        SharedPref pref = loggedIn();
        pref.setCurrentDate(Callback.TAG_MOVIE);
        pref.setCurrentDate(Callback.TAG_SERIES);
        BlackPantherActivity a = home();
        // The cards and screens arrays are read in parallel by index. Indices 3 and 4 both open
        // FavoriteActivity, and only their type extra tells them apart.
        int[] cards = {R.id.select_movie, R.id.select_serials, R.id.select_events, R.id.select_fav, R.id.select_rec, R.id.ivSearch};
        Class<?>[] screens = {MovieActivity.class, SeriesActivity.class, MatchCategoriesActivity.class, FavoriteActivity.class, FavoriteActivity.class, SearchActivity.class};
        for (int i = 0; i < cards.length; i++) {
            a.findViewById(cards[i]).performClick();
            Intent next = shadowOf(a).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // For example, i = 3 expects type "favorite" and i = 4 expects "recent".
            if (i == 3 || i == 4) assertEquals(i == 3 ? "favorite" : "recent", next.getStringExtra("type"));
        }
    }

    @Test
    public void menuOpensSystemSettingsClearsTheCacheAndOffersLanguages() throws Exception {
        loggedIn();
        File cached = cacheAndWifiScreen();
        BlackPantherActivity a = home();
        // Menu entries 0, 3 and 7 open system screens, which are checked by intent action because
        // they have no component of this app.
        int[] entries = {0, 3, 7};
        String[] screens = {Settings.ACTION_WIFI_SETTINGS, Settings.ACTION_DATE_SETTINGS, Settings.ACTION_SETTINGS};
        for (int i = 0; i < entries.length; i++) {
            menu(a, entries[i]);
            assertEquals(screens[i], shadowOf(a).getNextStartedActivity().getAction());
        }
        // Entry 2 clears the cache in the background, so the test polls until the file from
        // cacheAndWifiScreen is gone.
        menu(a, 2);
        waitFor(() -> !cached.exists());
        menu(a, 10);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view_languages));

        // Parental control without a password: one is set (typed twice), then its screen opens.
        menu(a, 8);
        // The parental prompt is a popup window that appears later, so the test polls the
        // application shadow until one exists.
        waitFor(() -> shadowOf(a.getApplication()).getLatestPopupWindow() != null);
        View prompt = shadowOf(a.getApplication()).getLatestPopupWindow().getContentView();
        ((EditText) prompt.findViewById(R.id.tv_password)).setText("1234");
        ((EditText) prompt.findViewById(R.id.tv_confirm_password)).setText("1234");
        prompt.findViewById(R.id.bt_save_password).performClick();
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity on the
        // following line still finds it.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(ParentalControlActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // Back asks before leaving the app.
        a.getOnBackPressedDispatcher().onBackPressed();
        // Back opens a confirmation dialog, and only its exit option finishes the activity.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_do_exit).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void aCacheOver50MiBIsClearedWhenHomeOpens() throws Exception {
        loggedIn();
        File big = new File(context().getCacheDir(), "big.bin");
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
            // 51L << 20 is 51 × 1,048,576 = 53,477,376 bytes, just above 50 MiB (52,428,800).
            // setLength grows the file without writing to it.
            file.setLength(51L << 20);
        }
        home();
        // Home is only built; the oversized cache has to be cleared on its own, with no menu
        // click.
        waitFor(() -> !big.exists());
    }

    @Test
    public void menuAndVoiceSearchOpenTheirScreens() {
        loggedIn();
        BlackPantherActivity a = home();
        // Entries 1, 4, 5, 6 and 11 are paired by index with the screens in the next array.
        int[] entries = {1, 4, 5, 6, 11};
        Class<?>[] screens = {NotificationsActivity.class, ProfileActivity.class, UsersListActivity.class, NetworkSpeedActivity.class, RegistrationActivity.class};
        for (int i = 0; i < entries.length; i++) {
            menu(a, entries[i]);
            assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        }

        a.findViewById(R.id.ivSpeak).performClick();
        // The permission result is delivered directly with request code 100, the code the activity
        // is expected to have used; LiveTest reads the requested code from the shadow instead.
        a.onRequestPermissionsResult(100, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("stub news")));
        // The latest recognizer reports one recognised phrase, and home must pass it to the search
        // screen as the text extra.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        Intent search = shadowOf(a).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("stub news", search.getStringExtra("text"));
    }
}
