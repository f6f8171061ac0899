/*
 * Tests for the live list screens, the category carousel, the live player and its EPG, and sports
 * events, on a live catalogue that LoadLive downloads from the stub panel before each test. Player
 * tests put their channels into the static Callback.arrayListLive and playPosLive before building
 * PlayerLiveActivity. The player's controller is kept in a static field so @After can pause, stop
 * and destroy it. Loads and playback happen off the test's flow, so tests poll with waitFor and
 * waitForRoom and move the main looper's clock forward with idle.
 */
package com.belvivan.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.Tracks;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.belvivan.R;
import com.belvivan.StubTest;
import com.belvivan.Util.SharedPref;
import com.belvivan.Util.helper.JSHelper;
import com.belvivan.Util.player.CustomPlayerView;
import com.belvivan.Util.view.utils.GlobalArray;
import com.belvivan.activity.EventsActivity;
import com.belvivan.adapter.AdapterLiveTV;
import com.belvivan.activity.LiveTvActivity;
import com.belvivan.activity.LiveTvActivityCarousel;
import com.belvivan.activity.MatchCategoriesActivity;
import com.belvivan.activity.PlayerLiveActivity;
import com.belvivan.asyncTask.LoadLive;
import com.belvivan.callback.Callback;
import com.belvivan.database.AppDatabase;
import com.belvivan.dialog.MicDialog;
import com.belvivan.database.Favorite;
import com.belvivan.database.FilteredId;
import com.belvivan.database.Recent;
import com.belvivan.interfaces.LiveListener;
import com.belvivan.item.live.ItemLive;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.common.collect.ImmutableList;
import com.google.gson.Gson;
import com.gtomato.android.ui.widget.CarouselView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import stubserver.StubServer;

/** Live TV, the live player, EPG and sports events on the catalogue downloaded from the stub panel. */
@Config(qualifiers = "w1280dp-h800dp")
public class LiveTest extends StubTest {

    private AppDatabase db;
    /** The player screen of the test, destroyed afterwards so its player stops retrying. */
    private static ActivityController<PlayerLiveActivity> playerScreen;

    /**
     * Each test starts logged in, with auto-hide on and the live catalogue and its hidden adult
     * category already stored.
     */
    @Before
    public void catalogue() throws Exception {
        SharedPref pref = loggedIn();
        pref.setAutoHide(true);
        // Backgrounds from the stub server, not the screens' built-in addresses.
        pref.setHomeBackground(SERVER + "none.png");
        db = AppDatabase.getDatabase(context());
        boolean[] done = {false};
        // Both onEnd and onCancel set the flag, so a cancelled download also ends the wait, and
        // the tests then fail on their own assertions instead of hanging.
        new LoadLive(context(), new LiveListener() {
            @Override public void onStart() {}
            @Override public void onEnd(String success) { done[0] = true; }
            @Override public void onCancel(String message) { done[0] = true; }
        }).execute();
        waitFor(() -> done[0]);
        // The adult category is hidden by the download (its filtered id is written in the background).
        waitForRoom(() -> db.filteredIdDao().getFilteredIdsByType("1").size() == 1);
    }

    @After
    public void closePlayer() {
        // Only tests that call start() set the controller. The null check skips the others, and
        // resetting the field keeps one test's player out of the next.
        if (playerScreen != null) playerScreen.pause().stop().destroy();
        playerScreen = null;
    }

    private static PlayerLiveActivity start(Intent intent) {
        // setup() runs the full start-up, and the controller is stored for the teardown in @After.
        playerScreen = Robolectric.buildActivity(PlayerLiveActivity.class, intent).setup();
        return playerScreen.get();
    }


    private static ItemLive channel(int id, String cat) {
        // The stream URL is left empty, so playback uses the panel's address; channel(101, "1")
        // becomes "Ch 101" in category 1, played from SERVER + "live/demo/demo123/101.ts".
        return new Gson().fromJson("{\"stream_id\":" + id + ",\"name\":\"Ch " + id + "\",\"category_id\":\"" + cat + "\",\"stream_url\":\"\"}", ItemLive.class);
    }

    /** The player on the channels of category 1 (101, 102), playing the first. */
    private static PlayerLiveActivity player() {
        // The list is static and shared with the activity, and earlier tests or list screens may
        // have filled it, so it is cleared first.
        Callback.arrayListLive.clear();
        Callback.arrayListLive.add(channel(101, "1"));
        Callback.arrayListLive.add(channel(102, "1"));
        Callback.playPosLive = 0;
        return start(new Intent().putExtra("cat_id", "1"));
    }

    private static String playing(PlayerLiveActivity a) {
        Player p = ((CustomPlayerView) a.findViewById(R.id.nSoftsPlayerView)).getPlayer();
        // This returns null until the player has a media item, which is why tests poll until it is
        // non-null.
        return p.getCurrentMediaItem() == null ? null : p.getCurrentMediaItem().localConfiguration.uri.toString();
    }

    private static void idle(long ms) {
        // idleFor moves the main looper's clock forward and runs every task that falls due. For
        // example, idle(450) runs the zap that is posted with a shorter delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Applies the filter dialog's newest first and waits for the grid's two channels to come back in reverse order. */
    private static void filterNewestFirst(Activity a, RecyclerView grid) {
        // Idling before and after the wait lets the reload posted by the dialog run, and then lets
        // the adapter's follow-up work settle before the caller asserts.
        a.findViewById(R.id.iv_filter).performClick();
        Dialog filter = ShadowDialog.getLatestDialog();
        filter.findViewById(R.id.tv_newest_to_first).performClick();
        filter.findViewById(R.id.btn_submit_filter).performClick();
        idle(100);
        waitFor(() -> grid.getAdapter() != null && grid.getChildCount() == 2 && "Stub News Two".equals(text(grid, 0, R.id.tv_title)));
        idle(100);
    }

    private static String text(RecyclerView rv, int row, int id) {
        // row is a child index, meaning a laid-out view and not an adapter position, so it only
        // works while the row is on screen.
        return ((TextView) rv.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void browseCategoryAndOpenChannel() {
        LiveTvActivity a = Robolectric.buildActivity(LiveTvActivity.class).setup().get();
        RecyclerView rail = a.findViewById(R.id.rv_cat), grid = a.findViewById(R.id.rv);
        // The News category opens first and shows its two channels.
        waitFor(() -> grid.getAdapter() != null && grid.getChildCount() == 2);
        // Favourite, Recent, News, Sports: the adult category is hidden.
        assertEquals(4, rail.getAdapter().getItemCount());
        assertEquals("Stub News One", text(grid, 0, R.id.tv_title));
        // The focused card (D-pad, no touch mode) fills the preview.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        grid.getChildAt(1).findViewById(R.id.fd_live_card).requestFocus();
        assertEquals("Stub News Two", ((TextView) a.findViewById(R.id.tv_focused_title)).getText().toString());

        // Filter newest first: the category reloads in reverse.
        filterNewestFirst(a, grid);
        assertEquals("Stub News Two", text(grid, 0, R.id.tv_title));
        a.findViewById(R.id.iv_search).performClick();
        // Search opened from the live list passes type "1".
        assertEquals("1", shadowOf(a).getNextStartedActivity().getStringExtra("type"));
        // A tile clicked after switching to the empty Favourite row opens nothing.
        View tile = grid.getChildAt(0).findViewById(R.id.fd_live_card);
        // The tile is taken before rail child 0, the empty Favourite row, is clicked, so the click
        // lands on a tile whose row has already been replaced.
        rail.getChildAt(0).performClick();
        // idle(0) runs the tasks already posted without moving the clock.
        idle(0);
        tile.performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        // The mic asks for the microphone: refused, a toast; granted, voice search.
        a.findViewById(R.id.iv_mic).performClick();
        // The request code is read from the shadow, so the test does not depend on a fixed value.
        int request = shadowOf(a).getLastRequestedPermission().requestCode;
        a.onRequestPermissionsResult(request, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission Denied!", ShadowToast.getTextOfLatestToast());
        a.onRequestPermissionsResult(request, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(ShadowDialog.getLatestDialog() instanceof MicDialog);

        // Rail child 3 is Sports, whose two channels replace the grid; the second one is Stub
        // Sports HD.
        rail.getChildAt(3).performClick();
        waitFor(() -> grid.getChildCount() == 2 && "Stub Sports HD".equals(text(grid, 1, R.id.tv_title)));

        grid.getChildAt(0).findViewById(R.id.fd_live_card).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerLiveActivity.class.getName(), next.getComponent().getClassName());
        // Opening a channel copies its category into Callback.arrayListLive and sets playPosLive
        // to the tapped row, so the player starts on stream 202.
        assertEquals("2", next.getStringExtra("cat_id"));
        assertEquals(0, Callback.playPosLive);
        assertEquals("202", Callback.arrayListLive.get(0).getStreamID());

        // The external player type hands the channel's URL to another app.
        JSHelper.getInstance(context()).setTypePlayer(1);
        grid.getChildAt(0).findViewById(R.id.fd_live_card).performClick();
        next = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals(SERVER + "live/demo/demo123/202.ts", next.getDataString());
    }

    @Test
    public void favouriteAndRecentEachListTheirTable() throws Exception {
        // Room inserts run off the main thread: channel 101 as a favourite and 102 as a recent
        // live item.
        offMainThread(() -> {
            db.favoriteDao().insert(new Favorite("101"));
            db.recentDao().insert(new Recent("102", "live"));
            return null;
        });
        LiveTvActivity a = Robolectric.buildActivity(LiveTvActivity.class).setup().get();
        RecyclerView rail = a.findViewById(R.id.rv_cat), grid = a.findViewById(R.id.rv);
        waitFor(() -> grid.getAdapter() != null && grid.getChildCount() == 2);
        // Rail child 1 is Recent, listing Stub News Two (102); child 0 is Favourite, listing Stub
        // News One (101).
        rail.getChildAt(1).performClick();
        waitFor(() -> grid.getChildCount() == 1 && "Stub News Two".equals(text(grid, 0, R.id.tv_title)));
        rail.getChildAt(0).performClick();
        waitFor(() -> grid.getChildCount() == 1 && "Stub News One".equals(text(grid, 0, R.id.tv_title)));
    }

    @Test
    public void pinnedCategoryPagesAndFilters() {
        // Sports holds 30 channels: a first page of 25, then 5 more as the grid asks for them.
        ArrayList<ItemLive> live = JSHelper.getInstance(context()).getLive("", false, 0);
        // The test adds channels 303 to 330 to Sports, which already has two, bringing it to 30,
        // and writes the enlarged list back so the screen reads it.
        for (int i = 3; i <= 30; i++) live.add(channel(300 + i, "2"));
        JSHelper.getInstance(context()).addToLiveData("[]", live.size(), live);
        // item_id 2 with item_name Sports pins that category, so the screen opens on it directly.
        LiveTvActivity a = Robolectric.buildActivity(LiveTvActivity.class, new Intent().putExtra("item_id", 2).putExtra("item_name", "Sports")).setup().get();
        RecyclerView grid = a.findViewById(R.id.rv);
        // The first page holds 25 and paging adds the rest, so this waits until all 30 are
        // present.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 30);
        // The rows the adapter reports, counted from its last full refresh.
        int[] known = {0};
        // onChanged resets the count to the full size and each insert adds to it. If the filtered
        // reload refreshed to 25 and then inserted 5, the count would be 30; anything reported
        // twice would push it past 30.
        grid.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onChanged() { known[0] = grid.getAdapter().getItemCount(); }
            @Override public void onItemRangeInserted(int start, int count) { known[0] += count; }
        });
        // The filter reloads the pinned category newest first, then pages it again.
        a.findViewById(R.id.iv_filter).performClick();
        Dialog filter = ShadowDialog.getLatestDialog();
        filter.findViewById(R.id.tv_newest_to_first).performClick();
        filter.findViewById(R.id.btn_submit_filter).performClick();
        // Newest first puts Ch 330, the highest id added, in the first row.
        waitFor(() -> grid.getAdapter().getItemCount() == 30 && grid.getChildCount() > 0 && "Ch 330".equals(text(grid, 0, R.id.tv_title)));
        assertEquals(30, known[0]);
    }

    @Test
    public void aTileReboundToAChannelWithoutLogoDropsTheLastLogo() {
        ArrayList<ItemLive> channels = new ArrayList<>();
        channels.add(new Gson().fromJson("{\"stream_id\":1,\"stream_icon\":\"" + SERVER + "logo.png\"}", ItemLive.class));
        // The adapter is built directly, with a null argument and a click listener that does
        // nothing, and a FrameLayout as parent so that tiles can be created and bound without a
        // screen.
        AdapterLiveTV adapter = new AdapterLiveTV(context(), channels, null, (item, position) -> {});
        AdapterLiveTV.MyViewHolder tile = adapter.createViewHolder(new FrameLayout(context()), 0);
        adapter.bindViewHolder(tile, 0);
        // The same holder is bound again to a channel with no stream_icon; the image must not keep
        // the earlier logo.
        channels.set(0, channel(2, "1"));
        adapter.bindViewHolder(tile, 0);
        // Fresco's controller names the address it shows.
        assertFalse(((SimpleDraweeView) tile.itemView.findViewById(R.id.iv_live_tv)).getController().toString().contains("logo.png"));
    }

    @Test
    public void carouselOpensTheCentredCategory() throws Exception {
        LiveTvActivityCarousel a = Robolectric.buildActivity(LiveTvActivityCarousel.class).setup().get();
        // A TV box, driven by its D-pad, keeps the focus onCreate gives the carousel (Robolectric attaches windows in touch mode).
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        a.findViewById(R.id.carousel_container).requestFocus();
        CarouselView carousel = a.findViewById(R.id.carousel);
        // The carousel's adapter is set once categories load, so the test waits for it.
        waitFor(() -> carousel.getAdapter() != null);
        // Favourite, Recent, News, Sports, centred on News.
        assertEquals(4, carousel.getAdapter().getItemCount());
        // The filter reloads the centred category's channels, newest first.
        RecyclerView grid = a.findViewById(R.id.rv);
        filterNewestFirst(a, grid);
        assertEquals("Stub News Two", text(grid, 0, R.id.tv_title));
        // The category came whole as page 1: the grid's paging adds nothing more.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            idle(100);
        }
        assertEquals(2, grid.getAdapter().getItemCount());

        // Clicking the container opens the player on the centred category, News (1).
        a.findViewById(R.id.carousel_container).performClick();
        idle(0);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(PlayerLiveActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("cat_id"));
        // DPAD_RIGHT moves the centre to the next category, Sports. idle(1000) lets the carousel
        // settle before the next click.
        a.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        idle(1000);
        a.findViewById(R.id.carousel_container).performClick();
        idle(0);
        assertEquals("2", shadowOf(a).getNextStartedActivity().getStringExtra("cat_id"));
    }

    @Test
    public void competitionsOpenTheirEventsAfterARetry() throws Exception {
        // The server is stopped before the screen is built, so its first load fails and the retry
        // button appears.
        StubServer.stop();
        MatchCategoriesActivity a = Robolectric.buildActivity(MatchCategoriesActivity.class).setup().get();
        View retry = a.findViewById(R.id.match_categories_retry);
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals(a.getString(R.string.match_categories_error), ((TextView) a.findViewById(R.id.match_categories_message)).getText().toString());
        // The server restarts on the original data file, so the retry finds the two competitions.
        StubServer.start(Integer.getInteger("stub.port", 18080), System.getProperty("stub.data", "stubs/data.json"));
        retry.performClick();
        CarouselView carousel = a.findViewById(R.id.match_categories_carousel);
        waitFor(() -> carousel.getAdapter() != null);
        assertEquals(2, carousel.getAdapter().getItemCount());
        a.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        idle(1000);
        a.findViewById(R.id.match_categories_stage).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        // After one step right, the centred competition is the one with id 8.
        assertEquals(8, next.getIntExtra("competition_id", 0));
        // The events screen is built from the started intent, so it receives competition_id, and
        // it lists one event.
        EventsActivity events = Robolectric.buildActivity(EventsActivity.class, next).setup().get();
        RecyclerView list = events.findViewById(R.id.events_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
    }

    @Test
    public void playerRequestsTheStreamAndZaps() {
        PlayerLiveActivity a = player();
        waitFor(() -> playing(a) != null);
        assertEquals(SERVER + "live/demo/demo123/101.ts", playing(a));
        Player p = ((CustomPlayerView) a.findViewById(R.id.nSoftsPlayerView)).getPlayer();
        assertTrue(p.getPlayWhenReady());

        // DPAD_UP shows the next channel's title at once and switches the stream after a short
        // delay, which idle(450) covers.
        a.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertEquals("Ch 102", ((TextView) a.findViewById(R.id.tv_zap_title)).getText().toString());
        idle(450);
        assertEquals(SERVER + "live/demo/demo123/102.ts", playing(a));
    }

    @Test
    public void channelNumberEntry() {
        PlayerLiveActivity a = player();
        waitFor(() -> playing(a) != null);
        // Digit 2 selects the second entry of the two-channel list, 102, once the 1.6 s idle ends
        // entry. Digit 9 matches no entry, so a toast appears and 102 keeps playing.
        a.onKeyDown(KeyEvent.KEYCODE_2, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_2));
        assertEquals("CH 2", ((TextView) a.findViewById(R.id.tv_direct_channel_num)).getText().toString());
        idle(1600);
        assertEquals(SERVER + "live/demo/demo123/102.ts", playing(a));

        a.onKeyDown(KeyEvent.KEYCODE_9, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_9));
        idle(1600);
        assertEquals("Channel not found", ShadowToast.getTextOfLatestToast());
        assertEquals(SERVER + "live/demo/demo123/102.ts", playing(a));
    }

    @Test
    public void favouriteKeptInRoom() throws Exception {
        PlayerLiveActivity a = player();
        waitFor(() -> playing(a) != null);
        // The favourite button stores the channel that is playing, 101.
        a.findViewById(R.id.iv_player_fav).performClick();
        waitForRoom(() -> db.favoriteDao().getAllFavorites().size() == 1);
        assertEquals("101", offMainThread(() -> db.favoriteDao().getAllFavorites().get(0).getIdObject()));
    }

    @Test
    public void favouriteShownWhenReadAfterPlaybackStarts() throws Exception {
        offMainThread(() -> {
            db.favoriteDao().insert(new Favorite("101"));
            return null;
        });
        // The latch from holdAsyncTasks is released only after the player is built, so the
        // favourite is read after playback starts. The icon must still switch to ic_favorite.
        CountDownLatch reading = holdAsyncTasks();
        PlayerLiveActivity a = player();
        reading.countDown();
        ImageView fav = a.findViewById(R.id.iv_player_fav);
        waitFor(() -> shadowOf(fav.getDrawable()).getCreatedFromResId() == R.drawable.ic_favorite);
    }

    @Test
    public void longPressMenuKeepsAFavouriteAndShowsTheEpg() throws Exception {
        PlayerLiveActivity a = player();
        RecyclerView list = a.findViewById(R.id.rv);
        // The channel list opens in the drawer. Long-pressing row 1 (102) shows a popup, and its
        // favourite option stores 102.
        a.findViewById(R.id.ll_channels_list).performClick();
        waitFor(() -> list.getChildCount() == 2);
        list.getChildAt(1).findViewById(R.id.item).performLongClick();
        shadowOf((Application) context()).getLatestPopupWindow().getContentView().findViewById(R.id.select_fav).performClick();
        waitForRoom(() -> db.favoriteDao().getAllFavorites().size() == 1);
        assertEquals("102", offMainThread(() -> db.favoriteDao().getAllFavorites().get(0).getIdObject()));

        list.getChildAt(1).findViewById(R.id.item).performLongClick();
        shadowOf((Application) context()).getLatestPopupWindow().getContentView().findViewById(R.id.select_epg).performClick();
        // The EPG option replaces the popup with a listing popup whose list fills asynchronously.
        RecyclerView epg = shadowOf((Application) context()).getLatestPopupWindow().getContentView().findViewById(R.id.rv_epg);
        waitFor(() -> epg.getAdapter().getItemCount() > 0);
    }

    private static RecyclerView epgPopup(RecyclerView list, int row) {
        // Long-pressing a row and choosing the EPG option returns the list inside the newest
        // popup.
        list.getChildAt(row).findViewById(R.id.item).performLongClick();
        shadowOf((Application) context()).getLatestPopupWindow().getContentView().findViewById(R.id.select_epg).performClick();
        return shadowOf((Application) context()).getLatestPopupWindow().getContentView().findViewById(R.id.rv_epg);
    }

    @Test
    @Config(qualifiers = "w640dp-h360dp")
    public void epgPopupShowsItsChannelFromTheCurrentProgramme() {
        PlayerLiveActivity a = player();
        RecyclerView list = a.findViewById(R.id.rv);
        a.findViewById(R.id.ll_channels_list).performClick();
        waitFor(() -> list.getChildCount() == 2);
        RecyclerView epg = epgPopup(list, 1);
        waitFor(() -> epg.getAdapter().getItemCount() > 0);
        // A phone in landscape: the listings overflow the popup, which scrolls to the current one (the stand-in's second).
        assertEquals(1, ((LinearLayoutManager) epg.getLayoutManager()).findFirstVisibleItemPosition());
        // The other channel's popup starts empty, not with the listings of the first.
        assertEquals(0, epgPopup(list, 0).getAdapter().getItemCount());
    }

    @Test
    public void emptyM3uPlaylistLoadsNoChannels() {
        // No account: the playlist URL is read, here an M3U of a category without channels.
        new SharedPref(context()).setLoginDetails("", "", "", 0, "", "", "", "", "", "", false, "0", 0,
                SERVER + "get.php?username=demo&password=demo123&category_id=9", "", "", "", "", 0, "", "", "", "");
        // GlobalArray's entries are reset to an empty list, so nothing left from earlier loads is
        // counted.
        GlobalArray.getInstance().setEntryArray(new ArrayList<>());
        String[] result = {null};
        new LoadLive(context(), new LiveListener() {
            @Override public void onStart() {}
            @Override public void onEnd(String success) { result[0] = success; }
            @Override public void onCancel(String message) {}
        }).execute();
        waitFor(() -> result[0] != null);
        // Even with no channels, LoadLive ends with "1" and not a cancel.
        assertEquals("1", result[0]);
    }

    @Test
    public void drawerSearchesAndChangesCategory() {
        PlayerLiveActivity a = player();
        RecyclerView list = a.findViewById(R.id.rv), categories = a.findViewById(R.id.rv_cat);
        a.findViewById(R.id.ll_channels_list).performClick();
        // The drawer lists category 1's two channels and the four categories, including Favourite
        // and Recent.
        waitFor(() -> list.getChildCount() == 2 && categories.getChildCount() == 4);
        ((EditText) a.findViewById(R.id.et_channel_search)).setText("102");
        // Searching for "102" leaves one matching channel.
        assertEquals("1", ((TextView) a.findViewById(R.id.tv_drawer_channel_count)).getText().toString());

        // Sports in the drawer: its channels are listed, the playing stream keeps running.
        categories.getChildAt(3).findViewById(R.id.rl_season).performClick();
        idle(100);
        waitFor(() -> "2".equals(((TextView) a.findViewById(R.id.tv_drawer_channel_count)).getText().toString()));
        idle(100);
        assertEquals("Stub Sports HD", text(list, 0, R.id.tv_name));
        // Browsing another category in the drawer leaves the stream on 101.
        assertEquals(SERVER + "live/demo/demo123/101.ts", playing(a));
    }

    /** A finger moving up by 300 px at x (dy of onScroll is positive upwards). */
    private static void swipeUp(View view, float x) {
        // The gesture starts at 80% of the view's height, moves up 30 px every 10 ms for ten
        // moves, and lifts 300 px higher at 120 ms.
        long t = SystemClock.uptimeMillis();
        float y = view.getHeight() * 0.8f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * 30, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y - 300, 0));
    }

    @Test
    public void swipesStepTheVolumeAndTheBrightness() {
        PlayerLiveActivity a = player();
        waitFor(() -> playing(a) != null);
        CustomPlayerView view = a.findViewById(R.id.nSoftsPlayerView);
        AudioManager audio = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
        // Volume starts at 2 so that a rise can be detected; at one step per 40 px, the 300 px
        // swipe is worth about seven steps, up to the stream's maximum.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        // Right half: volume, one step per 40 px.
        swipeUp(view, view.getWidth() * 0.75f);
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 2);
        // Left half: the window's brightness, from the system's (-1) to a level of its own.
        swipeUp(view, view.getWidth() * 0.25f);
        assertTrue(a.getWindow().getAttributes().screenBrightness > 0);
    }

    private static Tracks.Group track(String id, String mimeType, String language) {
        // Each group holds one format that is handled and not selected, like a track the stream
        // reports but the user has not picked.
        Format format = new Format.Builder().setId(id).setSampleMimeType(mimeType).setLanguage(language).build();
        return new Tracks.Group(new TrackGroup(format), false, new int[]{C.FORMAT_HANDLED}, new boolean[]{false});
    }

    @Test
    public void audioSubtitleAndAspectRatioControls() throws Exception {
        PlayerLiveActivity a = player();
        waitFor(() -> playing(a) != null);
        Tracks.Group english = track("a1", MimeTypes.AUDIO_AAC, "en"), french = track("a2", MimeTypes.AUDIO_AAC, "fr"), german = track("t1", MimeTypes.TEXT_VTT, "de");
        // The tracks a stream would report (the stand-in stream has no decodable tracks).
        Method tracksChanged = PlayerLiveActivity.class.getDeclaredMethod("updateTracksList", Tracks.class);
        // The private updateTracksList is called through reflection; renaming it makes
        // getDeclaredMethod throw NoSuchMethodException.
        tracksChanged.setAccessible(true);
        tracksChanged.invoke(a, new Tracks(ImmutableList.of(english, french, german)));
        Player p = ((CustomPlayerView) a.findViewById(R.id.nSoftsPlayerView)).getPlayer();

        a.findViewById(R.id.ll_audio_track).performClick();
        RecyclerView sheet = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_v);
        // measure(0, 0) uses UNSPECIFIED specs and the fixed layout creates the rows. Row 1 is the
        // French track, after English in row 0, and selecting it adds an override for its group.
        sheet.measure(0, 0);
        sheet.layout(0, 0, 800, 800);
        sheet.getChildAt(1).findViewById(R.id.rl_episodes).performClick();
        assertTrue(p.getTrackSelectionParameters().overrides.containsKey(french.getMediaTrackGroup()));

        a.findViewById(R.id.ll_subtitle).performClick();
        sheet = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_v);
        sheet.measure(0, 0);
        sheet.layout(0, 0, 800, 800);
        // The German group is the only text track, so it is row 0 of the subtitle sheet.
        // idle(1000) lets the selection be applied before the check.
        sheet.getChildAt(0).findViewById(R.id.rl_episodes).performClick();
        idle(1000);
        assertTrue(p.getTrackSelectionParameters().overrides.containsKey(german.getMediaTrackGroup()));

        CustomPlayerView view = a.findViewById(R.id.nSoftsPlayerView);
        int resizeMode = view.getResizeMode();
        // Each press moves to another resize mode and shows the aspect-ratio indicator.
        a.findViewById(R.id.ll_aspect_ratio).performClick();
        assertTrue(view.getResizeMode() != resizeMode);
        assertEquals(View.VISIBLE, a.findViewById(R.id.hud_aspect_ratio).getVisibility());
    }

    @Test
    public void epgNowAndNextShown() {
        PlayerLiveActivity a = player();
        RecyclerView epg = a.findViewById(R.id.rv_epg);
        // The section becomes visible once now-and-next has loaded, and the adapter then holds two
        // entries.
        waitFor(() -> a.findViewById(R.id.live_epg_section).getVisibility() == View.VISIBLE);
        assertEquals(2, epg.getAdapter().getItemCount());
        // The EPG list only lays out children once its controller is visible, so the test shows it
        // by hand.
        a.findViewById(R.id.controller).setVisibility(View.VISIBLE);
        waitFor(() -> epg.getChildCount() == 2);
        assertEquals("Now", text(epg, 0, R.id.day_title));
        assertFalse(text(epg, 0, R.id.epg_title).isEmpty());
    }

    @Test
    public void recentsKeepTheLastTen() throws Exception {
        offMainThread(() -> {
            // Ten recents, r1 to r10, fill the list. Playing 101 has to put it first and drop the
            // oldest, r1, so the count stays 10.
            for (int i = 1; i <= 10; i++) db.recentDao().insert(new Recent("r" + i, "live"));
            return null;
        });
        PlayerLiveActivity a = player();
        waitFor(() -> playing(a) != null);
        waitForRoom(() -> db.recentDao().getAllRecents("live").get(0).getIdObject().equals("101"));
        assertEquals(10, (int) offMainThread(() -> db.recentDao().getRecentCount("live")));
        assertFalse(offMainThread(() -> db.recentDao().getAllRecents("live").stream().anyMatch(r -> r.getIdObject().equals("r1"))));
    }

    @Test
    public void unknownStreamIsNotRetried() {
        Callback.arrayListLive.clear();
        // Channel 999 is not on the panel, so its URL answers with 404.
        Callback.arrayListLive.add(channel(999, "1"));
        Callback.playPosLive = 0;
        PlayerLiveActivity a = start(new Intent().putExtra("cat_id", "1"));
        View retry = a.findViewById(R.id.ll_retry_container);
        // 404: the player stops and offers the manual retry.
        waitFor(() -> retry.getVisibility() == View.VISIBLE);
        Player p = ((CustomPlayerView) a.findViewById(R.id.nSoftsPlayerView)).getPlayer();
        // Two seconds without a new attempt show that an HTTP error is final: the player stays
        // idle and keeps its error.
        idle(2000);
        assertEquals(Player.STATE_IDLE, p.getPlaybackState());
        assertNotNull(p.getPlayerError());
    }


    @Test
    public void unreachableStreamIsRetried() {
        // The stream URL points at a local port with no HTTP answer, so the failure carries no
        // status code.
        ItemLive item = new Gson().fromJson("{\"stream_id\":5,\"name\":\"Gone\",\"category_id\":\"1\",\"stream_url\":\"http://127.0.0.1:9/x.ts\"}", ItemLive.class);
        Callback.arrayListLive.clear();
        Callback.arrayListLive.add(item);
        Callback.playPosLive = 0;
        PlayerLiveActivity a = start(new Intent().putExtra("cat_id", "1"));
        Player p = ((CustomPlayerView) a.findViewById(R.id.nSoftsPlayerView)).getPlayer();
        // No HTTP code: the load is tried again after 1.5 s, the retry controls stay hidden.
        // The loader's own retries wait on the clock, so the clock is moved on until the player gives up.
        for (int i = 0; i < 60 && p.getPlayerError() == null; i++) {
            idle(500);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertNotNull(p.getPlayerError());
        // 1.6 s passes the 1.5 s retry delay, so the error is cleared and the player is buffering
        // again.
        idle(1600);
        assertEquals(null, p.getPlayerError());
        assertEquals(Player.STATE_BUFFERING, p.getPlaybackState());
        assertEquals(View.GONE, a.findViewById(R.id.ll_retry_container).getVisibility());
    }

    @Test
    public void eventsPageTwoAndLockedEvent() throws Exception {
        EventsActivity a = Robolectric.buildActivity(EventsActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.events_list);
        View more = a.findViewById(R.id.events_load_more);
        // The first page lists two events and shows the load-more button, and the second page adds
        // one more, for three.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2 && more.getVisibility() == View.VISIBLE);
        more.performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 3);

        waitFor(() -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        // The player is started asynchronously after the click, so the test peeks until it is
        // there.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(PlayerLiveActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // Sports (category 2) locked: its events' channels are refused.
        offMainThread(() -> { db.filteredIdDao().insert(new FilteredId("2", "1")); return null; });
        waitFor(() -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(a.getString(R.string.events_channel_unavailable), ShadowToast.getTextOfLatestToast());
        // Refused events open nothing: only the unavailable toast is shown.
        assertEquals(null, shadowOf(a).getNextStartedActivity());
    }
}
