/*
 * Tests for the settings screen, the notifications list and push tap, language switching, the
 * profile and the speed test, all run against the stub server. tile() lays out the settings
 * carousel by hand so that tiles can be clicked by adapter position. Those positions do not match
 * home's menu: for example, system settings is 6 here and 7 there, and language is 9 here and 10
 * there. HomeTest's stubData and cacheAndWifiScreen prepare edited server data and the cache and
 * Wi-Fi fixtures.
 */
package com.belvivan.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvivan.R;
import com.belvivan.StubTest;
import com.belvivan.activity.NetworkSpeedActivity;
import com.belvivan.activity.NotificationsActivity;
import com.belvivan.activity.ProfileActivity;
import com.belvivan.activity.SettingActivity;
import com.belvivan.activity.SplashActivity;
import com.belvivan.activity.UI.BlackPantherActivity;
import com.belvivan.callback.Callback;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.onesignal.notifications.activities.NotificationOpenedActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Settings tiles, notifications, profile and speed test against the stubs. */
@Config(qualifiers = "w1280dp-h720dp-land")
public class SettingsTest extends StubTest {

    /**
     * The 800 by 3000 px layout gives the RecyclerView the holders it only creates during layout;
     * a position outside that area returns null and the caller's click throws.
     */
    static View tile(SettingActivity a, int position) {
        RecyclerView rv = a.findViewById(R.id.carousel);
        rv.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 800, 3000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Because this takes any root view, it serves activity decor views, dialog windows and list
     * rows alike.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void tilesOpenTheirScreenOrDialog() {
        loggedIn();
        SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The expiry pill reads ACTIVE for the account that loggedIn() stores.
        assertEquals("ACTIVE", text(a.getWindow().getDecorView(), R.id.tv_expiry_status_pill));
        tile(a, 5).performClick();
        assertEquals(NetworkSpeedActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // Tile 4 opens the sync dialog. Before any download, its live status reads as not yet
        // synchronised.
        tile(a, 4).performClick();
        Dialog sync = ShadowDialog.getLatestDialog();
        assertEquals("Not synchronized yet", text(sync.getWindow().getDecorView(), R.id.tv_status_live));
        // Sync all: live, then movies, then series from the panel.
        sync.findViewById(R.id.layout_sync_all).performClick();
        // This toast only appears after all three downloads finish, so waiting on it covers the
        // whole chain.
        waitFor(() -> "All repositories synchronized successfully!".equals(ShadowToast.getTextOfLatestToast()));
        // A new SharedPref reads the values the sync stored.
        com.belvivan.Util.SharedPref pref = new com.belvivan.Util.SharedPref(context());
        assertTrue(!pref.getCurrent(Callback.TAG_TV).isEmpty() && !pref.getCurrent(Callback.TAG_MOVIE).isEmpty() && !pref.getCurrent(Callback.TAG_SERIES).isEmpty());
    }

    @Test
    public void systemSettingsCacheAndLanguageTiles() throws Exception {
        File cached = HomeTest.cacheAndWifiScreen();
        SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Tiles 0, 3 and 6 open the Wi-Fi, date and system settings, in that order.
        int[] tiles = {0, 3, 6};
        String[] screens = {Settings.ACTION_WIFI_SETTINGS, Settings.ACTION_DATE_SETTINGS, Settings.ACTION_SETTINGS};
        for (int i = 0; i < tiles.length; i++) {
            tile(a, tiles[i]).performClick();
            assertEquals(screens[i], shadowOf(a).getNextStartedActivity().getAction());
        }
        tile(a, 2).performClick();
        // Clearing runs in the background and ends with the clear_cache toast, so the file is
        // checked only after the toast appears.
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(a.getString(R.string.clear_cache), ShadowToast.getTextOfLatestToast());
        assertFalse(cached.exists());
        tile(a, 9).performClick();
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view_languages));
    }

    @Test
    public void theFirstParentalPasswordClosesItsPrompt() {
        loggedIn();
        SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Tile 7 opens the parental prompt, which works the same way as home's menu entry 8.
        tile(a, 7).performClick();
        waitFor(() -> shadowOf(a.getApplication()).getLatestPopupWindow() != null);
        PopupWindow popup = shadowOf(a.getApplication()).getLatestPopupWindow();
        ((EditText) popup.getContentView().findViewById(R.id.tv_password)).setText("1234");
        ((EditText) popup.getContentView().findViewById(R.id.tv_confirm_password)).setText("1234");
        popup.getContentView().findViewById(R.id.bt_save_password).performClick();
        // The wait is for the screen that saving the password starts; by then the prompt must have
        // been dismissed.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertFalse(popup.isShowing());
    }

    @Test
    public void notificationsAreListed() {
        NotificationsActivity a = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        RecyclerView rv = a.findViewById(R.id.recycle_view);
        // The stub data holds two notifications. The list is measured and laid out only after the
        // adapter has both, so getChildAt finds rows.
        waitFor(() -> rv.getAdapter().getItemCount() == 2);
        rv.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 800, 2000);
        assertEquals("Welcome", text(rv.getChildAt(0), R.id.tvTitle));
        assertEquals("Fresh movies were added.", text(rv.getChildAt(1), R.id.tvDescription));
        // With items present, the empty-state block stays hidden.
        assertEquals(View.GONE, a.findViewById(R.id.ll_empty_try).getVisibility());
    }

    @Test
    public void noNotificationsShowTheEmptyState() throws Exception {
        // The notifications section becomes an object whose TNANDROAPP array is empty, so the
        // server returns no entries.
        HomeTest.stubData(d -> {
            JsonObject empty = new JsonObject();
            empty.add("TNANDROAPP", new JsonArray());
            d.add("notifications", empty);
        });
        NotificationsActivity a = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        // The progress bar going GONE marks the end of the load, after which the empty state must
        // be visible.
        waitFor(() -> a.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, a.findViewById(R.id.ll_empty_try).getVisibility());
    }

    @Test
    public void aPushAskingForNotificationsOpensThatScreen() throws Exception {
        // The push as the OneSignal SDK hands its tap to its own activity: title, body, and the app's data under "a".
        JSONObject push = new JSONObject().put("title", "News").put("alert", "Fresh movies were added.")
                .put("custom", new JSONObject().put("i", "push-1").put("a", new JSONObject().put("action", "notifications")).toString());
        // The app's handler reads the action value from the push data and must start
        // NotificationsActivity.
        Robolectric.buildActivity(NotificationOpenedActivity.class, new Intent(context(), NotificationOpenedActivity.class)
                .putExtra("onesignalData", push.toString()).putExtra("androidNotificationId", 1)).setup();
        // The screen is started asynchronously from the application context. Each poll removes one
        // started intent, so unrelated intents are skipped until the notifications screen shows
        // up.
        waitFor(() -> {
            Intent next = shadowOf((Application) context()).getNextStartedActivity();
            return next != null && next.getComponent() != null
                    && NotificationsActivity.class.getName().equals(next.getComponent().getClassName());
        });
    }

    /** Picks the language at row in the settings' language dialog and restarts as the dialog's caller does (the process exit aside). */
    private static SettingActivity restartIn(SettingActivity a, int row) {
        // Tile 9 opens the language dialog. Its list is laid out by hand at 1000 by 2000 px so
        // that row is a real child; the tests use row 1 for French and row 2 for Arabic.
        tile(a, 9).performClick();
        RecyclerView languages = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_view_languages);
        languages.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        languages.layout(0, 0, 1000, 2000);
        languages.getChildAt(row).performClick();
        // The caller's restart ends the process after 200 ms: the test drops it and starts the launcher itself.
        shadowOf(Looper.getMainLooper().getQueue()).reset();
        // The launch intent comes from the package manager, as a cold start would use, and a fresh
        // SettingActivity is built afterwards so it reads the saved language.
        Robolectric.buildActivity(SplashActivity.class, context().getPackageManager().getLaunchIntentForPackage(context().getPackageName())).setup();
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    @Test
    public void theChosenLanguageIsUsedAfterTheRestart() {
        loggedIn();
        SettingActivity french = restartIn(Robolectric.buildActivity(SettingActivity.class).setup().get(), 1);
        assertEquals("Vider le cache", text(tile(french, 2), R.id.tv_setting));
        // Home's search label is translated too, so the choice applies to the whole app and not
        // just the settings screen.
        assertEquals("Rechercher", text(Robolectric.buildActivity(BlackPantherActivity.class).setup().get().getWindow().getDecorView(), R.id.ivSearch));
        SettingActivity arabic = restartIn(french, 2);
        assertEquals("مسح ذاكرة التخزين المؤقت", text(tile(arabic, 2), R.id.tv_setting));
        // Arabic also flips the window's layout direction to right-to-left.
        assertEquals(View.LAYOUT_DIRECTION_RTL, arabic.getWindow().getDecorView().getLayoutDirection());
    }

    @Test
    public void profileShowsTheAccountFromThePanel() {
        loggedIn();
        ProfileActivity a = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // The user name comes from the stored login, but the connection count arrives later from
        // the panel, so the test waits for it to be non-empty.
        assertEquals("demo", text(a.getWindow().getDecorView(), R.id.tv_user_name));
        waitFor(() -> !text(a.getWindow().getDecorView(), R.id.tv_active_connections).isEmpty());
        assertEquals("Connections: 0 of 2", text(a.getWindow().getDecorView(), R.id.tv_active_connections));
        assertEquals("Active", text(a.getWindow().getDecorView(), R.id.tv_active));
    }

    @Test
    public void speedTestMeasuresADownloadFromThePanel() {
        loggedIn();
        NetworkSpeedActivity a = Robolectric.buildActivity(NetworkSpeedActivity.class).setup().get();
        // The start button stays disabled while the test runs, so its being enabled again marks
        // the end. The phase line, the Mbps value and the ms ping are then checked.
        a.findViewById(R.id.btn_start_test).performClick();
        waitFor(() -> a.findViewById(R.id.btn_start_test).isEnabled());
        assertEquals(a.getString(R.string.test_completed), text(a.getWindow().getDecorView(), R.id.tv_phase_status));
        assertTrue(text(a.getWindow().getDecorView(), R.id.tv_download_value).contains("Mbps"));
        assertTrue(text(a.getWindow().getDecorView(), R.id.tv_ping_value).endsWith(" ms"));
    }
}
