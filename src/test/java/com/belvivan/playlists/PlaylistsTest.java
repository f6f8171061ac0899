/*
 * Runs the playlist flows of one device whose identity comes from the ANDROID_ID set in device().
 * Covered are the users list loaded from the portal, Xtream, M3U and PIN logins, and adding,
 * editing, deleting and reloading profiles. The offline and expired-trial paths, the single-stream
 * player, registration and the login chooser are covered too. Changes made through the screens are
 * read back from the portal itself, via portal() and direct OkHttp POST and PUT calls, not only
 * from the UI. Most tests open the list through list(), which returns once five rows are bound.
 */
package com.belvivan.playlists;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import com.belvivan.R;
import com.belvivan.StubTest;
import com.belvivan.Util.PreferenceManager;
import com.belvivan.Util.SharedPref;
import com.belvivan.activity.ActivationActivity;
import com.belvivan.activity.AddSingleURLActivity;
import com.belvivan.activity.RegistrationActivity;
import com.belvivan.activity.SelectPlayerActivity;
import com.belvivan.activity.SignInActivity;
import com.belvivan.activity.SingleStreamActivity;
import com.belvivan.activity.UI.BlackPantherActivity;
import com.belvivan.activity.UpdateActivity;
import com.belvivan.activity.UsersListActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/** The device's playlists (stubs/data.json device 3, the MAC derived from ANDROID_ID "playlists"). */
@Config(qualifiers = "w1280dp-h1000dp")
public class PlaylistsTest extends StubTest {

    /**
     * Runs before each test, so every screen built afterwards sees this ANDROID_ID;
     * anExpiredTrialIsSentToRegistration overrides it with its own value.
     */
    @Before
    public void device() {
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "playlists");
        new SharedPref(context()).setHomeBackground(SERVER + "none.png");
    }

    /**
     * Returns once the list has an adapter and five bound rows: rows 0 to 3 are profiles and row 4
     * is the add row, as listShowsThePortalsPlaylists checks.
     */
    private static UsersListActivity list() {
        UsersListActivity a = Robolectric.buildActivity(UsersListActivity.class).setup().get();
        RecyclerView rv = a.findViewById(R.id.rv);
        waitFor(() -> rv.getAdapter() != null && rv.getChildCount() == 5);
        return a;
    }

    /**
     * Uses the child index as the position, which holds because the waits before each call leave
     * every row bound as a child of the list.
     */
    private static View row(Activity a, int position) {
        RecyclerView rv = a.findViewById(R.id.rv);
        return rv.getChildAt(position);
    }

    /**
     * Logs in to portal/login with this device's MAC and key and returns the raw response body;
     * tests search it for a profile name to see what the portal holds.
     */
    private static String portal() throws IOException {
        return new OkHttpClient().newCall(new Request.Builder().url(SERVER + "portal/login").post(new FormBody.Builder()
                .add("mac", "4C:CD:E8:DC:78:1C").add("key", "5033448").add("type", "1").add("version", "19").build()).build()).execute().body().string();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so a second call gives the following
     * one or null.
     */
    private static Intent next(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void listShowsThePortalsPlaylists() {
        UsersListActivity a = list();
        assertEquals("Demo Xtream", ((TextView) row(a, 0).findViewById(R.id.tv_users_any_name)).getText().toString());
        assertEquals("Demo M3U", ((TextView) row(a, 2).findViewById(R.id.tv_users_any_name)).getText().toString());
        assertEquals(a.getString(R.string.add_user), ((TextView) row(a, 4).findViewById(R.id.tv_users_any_name)).getText().toString());
        // Back asks before leaving the app.
        a.onBackPressed();
        // tv_do_exit confirms the exit dialog that back opened, and the list screen then finishes.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_do_exit).performClick();
        assertTrue(a.isFinishing());
    }

    @Test
    public void offlineShowsTheNoInternetPanelUntilReloaded() {
        // The shadowed ConnectivityManager reports no active network, so the list screen shows
        // lin_internet and hides the list instead of loading it.
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE));
        network.setDefaultNetworkActive(false);
        UsersListActivity a = Robolectric.buildActivity(UsersListActivity.class).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.lin_internet).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.rv).getVisibility());
        network.setDefaultNetworkActive(true);
        // With the network back, reloaddata loads again; the panel is gone once five rows are
        // bound.
        a.findViewById(R.id.reloaddata).performClick();
        RecyclerView rv = a.findViewById(R.id.rv);
        waitFor(() -> rv.getAdapter() != null && rv.getChildCount() == 5);
        assertEquals(View.GONE, a.findViewById(R.id.lin_internet).getVisibility());
    }

    @Test
    public void anExpiredTrialIsSentToRegistration() {
        // Set after device(), this ANDROID_ID selects a device whose trial has expired; the list
        // screen then starts RegistrationActivity by itself, which the wait below catches.
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "expired");
        UsersListActivity a = Robolectric.buildActivity(UsersListActivity.class).setup().get();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent open = next(a);
        assertEquals(RegistrationActivity.class.getName(), open.getComponent().getClassName());
        RegistrationActivity r = Robolectric.buildActivity(RegistrationActivity.class, open).setup().get();
        // Reached this way, the registration screen hides its link to the users list and shows
        // this device's MAC.
        assertEquals(View.GONE, r.findViewById(R.id.userlist).getVisibility());
        assertEquals("C4:BF:B2:A0:BA:B0", ((TextView) r.findViewById(R.id.macadress)).getText().toString());
    }

    @Test
    public void xtreamLoginReachesHome() {
        UsersListActivity a = list();
        // Row 0 logs in with Xtream credentials; SharedPref then holds the user name demo and the
        // logged-in flag.
        row(a, 0).findViewById(R.id.ll_users_list).performClick();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(BlackPantherActivity.class.getName(), next(a).getComponent().getClassName());
        assertEquals("demo", new SharedPref(context()).getUserName());
        assertTrue(new SharedPref(context()).isLogged());
    }

    @Test
    public void m3uLoginReachesHome() {
        UsersListActivity a = list();
        // Row 2 is an M3U profile, so the stored server URL is a get.php link.
        row(a, 2).findViewById(R.id.ll_users_list).performClick();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(BlackPantherActivity.class.getName(), next(a).getComponent().getClassName());
        assertTrue(new SharedPref(context()).getServerURLData().contains("get.php"));
    }

    @Test
    public void wrongPasswordFromThePanelStaysOnTheList() {
        UsersListActivity a = list();
        // The panel refuses row 3's password: a toast shows err_server_not_connected and no
        // activity is started.
        row(a, 3).findViewById(R.id.ll_users_list).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(a.getString(R.string.err_server_not_connected), ShadowToast.getTextOfLatestToast());
        assertNull(next(a));
    }

    @Test
    public void wrongPinIsRefusedRightPinLogsIn() {
        UsersListActivity a = list();
        // Row 1 asks for a PIN in a dialog of four single-digit fields. 1111 is refused with a
        // toast, and the same dialog stays usable for the next try.
        row(a, 1).findViewById(R.id.ll_users_list).performClick();
        Dialog pin = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 4; i++) ((EditText) pin.findViewById(new int[]{R.id.pin1, R.id.pin2, R.id.pin3, R.id.pin4}[i])).setText("1");
        pin.findViewById(R.id.ok_btn).performClick();
        assertEquals("Incorrect PIN", ShadowToast.getTextOfLatestToast());
        assertNull(next(a));
        // substring(i, i + 1) feeds one digit per field, 4, 3, 2, 1, and this PIN is accepted.
        for (int i = 0; i < 4; i++) ((EditText) pin.findViewById(new int[]{R.id.pin1, R.id.pin2, R.id.pin3, R.id.pin4}[i])).setText("4321".substring(i, i + 1));
        pin.findViewById(R.id.ok_btn).performClick();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(BlackPantherActivity.class.getName(), next(a).getComponent().getClassName());
    }

    @Test
    public void addRowOpensSignInWhichAddsToThePortal() throws IOException {
        UsersListActivity a = list();
        // The add row opens SignInActivity; a first submit with every field empty sets
        // err_cannot_empty on the name field.
        row(a, 4).findViewById(R.id.ll_users_list).performClick();
        Intent open = next(a);
        assertEquals(SignInActivity.class.getName(), open.getComponent().getClassName());
        SignInActivity s = Robolectric.buildActivity(SignInActivity.class, open).setup().get();
        s.findViewById(R.id.tv_add_user_btn).performClick();
        assertEquals(s.getString(R.string.err_cannot_empty), ((EditText) s.findViewById(R.id.et_any_name)).getError().toString());
        ((EditText) s.findViewById(R.id.et_any_name)).setText("Added");
        ((EditText) s.findViewById(R.id.et_url)).setText(SERVER);
        ((EditText) s.findViewById(R.id.et_user_name)).setText("demo");
        ((EditText) s.findViewById(R.id.et_login_password)).setText("demo123");
        // With name, server, user and password filled, the screen starts UsersListActivity and
        // finishes, and the portal then lists the profile Added.
        s.findViewById(R.id.tv_add_user_btn).performClick();
        waitFor(s::isFinishing);
        assertEquals(UsersListActivity.class.getName(), next(s).getComponent().getClassName());
        assertTrue(portal().contains("\"profile_name\":\"Added\""));
    }

    @Test
    public void signInWithThePortalUnreachableSaysSo() {
        SignInActivity s = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ((EditText) s.findViewById(R.id.et_any_name)).setText("Added");
        ((EditText) s.findViewById(R.id.et_url)).setText(SERVER);
        // The server is stopped before the submit, so the add request cannot connect; the screen
        // shows err_server_not_connected and stays open.
        stubserver.StubServer.stop();
        s.findViewById(R.id.tv_add_user_btn).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(s.getString(R.string.err_server_not_connected), ShadowToast.getTextOfLatestToast());
        assertTrue(!s.isFinishing());
    }

    @Test
    public void longPressOpensOneEditPanelAtATime() {
        UsersListActivity a = list();
        // Each press rebinds the row open before it, with a holder another row may have left open.
        for (int i : new int[]{0, 2, 1}) {
            row(a, i).findViewById(R.id.ll_users_list).performLongClick();
            // Lets queued main-thread work, including rebinding rows, run before the next press.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        // Only row 1, the last one pressed, keeps its edit panel visible; rows 0 and 2 were hidden
        // again by later presses, and row 3 was never pressed.
        for (int i = 0; i < 4; i++) assertEquals(i == 1 ? View.VISIBLE : View.INVISIBLE, row(a, i).findViewById(R.id.edit).getVisibility());
    }

    @Test
    public void editOpensTheFilledFormAndSaves() throws IOException {
        UsersListActivity a = list();
        // Row 0's btn_popup_edit opens UpdateActivity directly, and the form is filled from that
        // profile.
        row(a, 0).findViewById(R.id.btn_popup_edit).performClick();
        Intent open = next(a);
        assertEquals(UpdateActivity.class.getName(), open.getComponent().getClassName());
        UpdateActivity u = Robolectric.buildActivity(UpdateActivity.class, open).setup().get();
        EditText name = u.findViewById(R.id.et_any_name);
        assertEquals("Demo Xtream", name.getText().toString());
        assertEquals("demo", ((EditText) u.findViewById(R.id.et_user_name)).getText().toString());
        name.setText("Renamed");
        // Saving finishes the screen, and portal() then shows the new name.
        u.findViewById(R.id.tv_add_user_btn).performClick();
        waitFor(u::isFinishing);
        assertTrue(portal().contains("\"profile_name\":\"Renamed\""));
    }

    @Test
    public void deleteAsksThenRemovesFromThePortal() throws IOException {
        UsersListActivity a = list();
        // Delete asks first: no activity starts, and the profile goes only after tv_do is clicked
        // in the dialog.
        row(a, 3).findViewById(R.id.btn_popup_delete).performClick();
        assertNull(next(a));
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_do).performClick();
        // Polls the portal until the deleted profile's password text is gone; an IOException
        // counts as not yet.
        waitFor(() -> {
            try {
                return !portal().contains("Old password");
            } catch (IOException e) {
                return false;
            }
        });
        // Five items minus the deleted profile leaves 4: three profiles and the add row.
        assertEquals(4, ((RecyclerView) a.findViewById(R.id.rv)).getAdapter().getItemCount());
    }

    @Test
    public void reloadShowsAProfileAddedSince() throws IOException {
        UsersListActivity a = list();
        // The profile is added straight on the portal while the list is open, so only the reload
        // button can bring it onto the screen.
        new OkHttpClient().newCall(new Request.Builder().url(SERVER + "portal/users/").post(new FormBody.Builder().add("mac", "4C:CD:E8:DC:78:1C")
                .add("key", "5033448").add("profile_name", "Added").add("host", SERVER).build()).build()).execute().close();
        a.findViewById(R.id.btn_reload).performClick();
        RecyclerView rv = a.findViewById(R.id.rv);
        // Six rows are the five profiles plus the add row, and the new profile sits at position 4,
        // after the four older ones.
        waitFor(() -> rv.getChildCount() == 6);
        assertEquals("Added", ((TextView) row(a, 4).findViewById(R.id.tv_users_any_name)).getText().toString());
    }

    @Test
    public void aPinProtectedM3uProfileIsNotKeptAsAutoLogin() throws IOException {
        // Gives portal user 5 the PIN 4321 before the list loads, which makes row 2, the M3U
        // profile, ask for a PIN.
        new OkHttpClient().newCall(new Request.Builder().url(SERVER + "portal/users/5").put(new FormBody.Builder().add("pin", "4321").build()).build()).execute().close();
        UsersListActivity a = list();
        row(a, 2).findViewById(R.id.ll_users_list).performClick();
        Dialog pin = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 4; i++) ((EditText) pin.findViewById(new int[]{R.id.pin1, R.id.pin2, R.id.pin3, R.id.pin4}[i])).setText("4321".substring(i, i + 1));
        pin.findViewById(R.id.ok_btn).performClick();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertTrue(new SharedPref(context()).isLogged());
        // The profile is logged in but is_auto_login is false; the default of true in getBoolean
        // makes a missing key fail the check too.
        assertTrue(!context().getSharedPreferences("belvivan_prefs", Context.MODE_PRIVATE).getBoolean("is_auto_login", true));
    }

    @Test
    public void languageIsStoredForPreferenceManager() {
        UsersListActivity a = list();
        // ll_user_add opens the language dialog; its list is measured and laid out by hand so that
        // getChildAt(1) returns a row.
        a.findViewById(R.id.ll_user_add).performClick();
        Dialog languages = ShadowDialog.getLatestDialog();
        RecyclerView rv = languages.findViewById(R.id.recycler_view_languages);
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        rv.getChildAt(1).performClick();
        // The second language row stores fr through PreferenceManager and closes the dialog.
        assertEquals("fr", PreferenceManager.getLanguage(context()));
        assertTrue(!languages.isShowing());
        // The restart (Splash in a new task, then the process ends) waits 200 ms, which this test leaves unrun.
    }

    /** Adds the URL on the add screen and opens the single stream player, as the add button does. */
    private static Player singleStream(AddSingleURLActivity add, String url) {
        ((EditText) add.findViewById(R.id.et_url)).setText(url);
        add.findViewById(R.id.tv_add_video_btn).performClick();
        // SingleStreamActivity is built with no intent, so the URL it plays can only come from
        // what the add screen stored.
        return ((PlayerView) Robolectric.buildActivity(SingleStreamActivity.class).setup().get()
                .findViewById(R.id.exoPlayerView)).getPlayer();
    }

    @Test
    public void singleStreamUrlIsKeptAndPlayed() {
        AddSingleURLActivity add = Robolectric.buildActivity(AddSingleURLActivity.class).setup().get();
        // An empty URL sets an error on et_url before anything is added.
        add.findViewById(R.id.tv_add_video_btn).performClick();
        assertNotNull(((EditText) add.findViewById(R.id.et_url)).getError());
        String url = SERVER + "live/demo/demo123/1.ts";
        Player player = singleStream(add, url);
        // next(add) shows that the add button itself starts SingleStreamActivity, the screen
        // singleStream built.
        assertEquals(SingleStreamActivity.class.getName(), next(add).getComponent().getClassName());
        assertEquals(url, player.getCurrentMediaItem().localConfiguration.uri.toString());
    }

    @Test
    public void hlsStreamIsPreparedLikeATsOne() {
        // A .m3u8 URL goes through the same add-and-play path as the .ts URL above.
        Player player = singleStream(Robolectric.buildActivity(AddSingleURLActivity.class).setup().get(),
                SERVER + "live/demo/demo123/101.m3u8");
        // the HLS source read the playlist: one segment of 2 s
        waitFor(() -> player.getDuration() != C.TIME_UNSET);
        assertEquals(2000, player.getDuration());
    }

    @Test
    public void registrationShowsMacKeyQrAndThePortalStatus() {
        // Opened directly, for this device, the screen shows its MAC, key and a QR code.
        RegistrationActivity a = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        assertEquals("4C:CD:E8:DC:78:1C", ((TextView) a.findViewById(R.id.macadress)).getText().toString());
        assertEquals("5033448", ((TextView) a.findViewById(R.id.password)).getText().toString());
        assertNotNull(((BitmapDrawable) ((ImageView) a.findViewById(R.id.qrcode)).getDrawable()).getBitmap());
        // Clicking the key copies it to the clipboard as the first item of the primary clip.
        a.findViewById(R.id.password).performClick();
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("5033448", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // refresh asks the portal for this device's status; once loading_data is visible, the
        // expiry text and the users-list link are shown.
        a.findViewById(R.id.refresh).performClick();
        waitFor(() -> a.findViewById(R.id.loading_data).getVisibility() == View.VISIBLE);
        assertTrue(((TextView) a.findViewById(R.id.expired_in)).getText().toString().startsWith("Expires in"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.userlist).getVisibility());
        // code opens ActivationActivity and userlist opens the users list; next() pops each intent
        // in turn.
        a.findViewById(R.id.code).performClick();
        assertEquals(ActivationActivity.class.getName(), next(a).getComponent().getClassName());
        a.findViewById(R.id.userlist).performClick();
        assertEquals(UsersListActivity.class.getName(), next(a).getComponent().getClassName());
    }

    @Test
    public void selectPlayerOpensEachLoginMethod() {
        // tiles and screens are parallel arrays, so tile i must open screens[i]; a new chooser is
        // built for each tile because each click finishes the chooser.
        int[] tiles = {R.id.rl_login_xtream, R.id.rl_single_stream, R.id.rl_list_users};
        Class<?>[] screens = {SignInActivity.class, AddSingleURLActivity.class, UsersListActivity.class};
        for (int i = 0; i < tiles.length; i++) {
            SelectPlayerActivity a = Robolectric.buildActivity(SelectPlayerActivity.class).setup().get();
            a.findViewById(tiles[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
            assertTrue(a.isFinishing());
        }
    }
}
