/*
 * Tests app start under Robolectric: where SplashActivity goes next, the update screen, and the
 * activation gate. Each test builds an activity, often with extras, and then uses next() to run
 * the main looper until that activity starts another one. The boolean extra built by splash()
 * picks the branch: false lets a newer release open the update screen, and true goes on to
 * activation. State passes between steps through SharedPref, which the tests both set up and check
 * afterwards. The last test replaces the HTTP server on its port with a raw socket that cuts a
 * response short.
 */
package com.belvivan.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belvivan.R;
import com.belvivan.StubTest;
import com.belvivan.Util.SharedPref;
import com.belvivan.activation.ProviderDnsClient;
import com.belvivan.activity.ActivationActivity;
import com.belvivan.activity.AppUpdateActivity;
import com.belvivan.activity.SplashActivity;
import com.belvivan.update.AppUpdateClient;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

import stubserver.StubServer;

/** The start: SplashActivity's checks against the stand-ins, the update branch, and the activation gate. */
public class StartTest extends StubTest {

    private static Intent splash(boolean skipUpdate) {
        // The update screen's "later" button sends this same extra as true, so the splash screen
        // does not offer the update again.
        return new Intent(context(), SplashActivity.class).putExtra("com.screenscs.skip_app_update", skipUpdate);
    }

    /** Runs the main looper until the activity starts another one, and returns that intent. */
    private static Intent next(Activity activity) {
        Intent[] next = new Intent[1];
        // The assignment inside the condition keeps the intent found on the poll that ends the
        // wait, because getNextStartedActivity removes what it returns, so a second read would
        // miss it.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void startReachesActivationWithPortalStatus() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, splash(true)).setup().get();
        Intent intent = next(splash);
        assertEquals(ActivationActivity.class.getName(), intent.getComponent().getClassName());
        // The splash screen finishes itself as it hands over, so Back does not return to it.
        assertTrue(splash.isFinishing());
        // the provider DNS step ran against the stand-in (its background is stored for the next screens)
        assertTrue(new SharedPref(context()).getHomeBackground("").startsWith(SERVER));

        // The splash screen's intent is passed on unchanged, extras included.
        ActivationActivity activation = Robolectric.buildActivity(ActivationActivity.class, intent).setup().get();
        TextView expired = activation.findViewById(R.id.expired);
        // Only a portal answer makes this view visible, so the wait lasts until that answer
        // arrives.
        waitFor(() -> expired.getVisibility() == View.VISIBLE);
        // this device is unknown to the portal: it is registered as a trial without playlists
        assertTrue(expired.getText().toString().contains("MAC address"));
    }

    @Test
    public void newerReleaseOpensUpdateScreen() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, splash(false)).setup().get();
        Intent intent = next(splash);
        assertEquals(AppUpdateActivity.class.getName(), intent.getComponent().getClassName());
        AppUpdateClient.Release release = (AppUpdateClient.Release) intent.getSerializableExtra("release");
        // The release travels as a Serializable extra and is read back with its version code.
        assertEquals(20, release.versionCode);

        AppUpdateActivity update = Robolectric.buildActivity(AppUpdateActivity.class, intent).setup().get();
        assertEquals("1.0.7", ((TextView) update.findViewById(R.id.app_update_version)).getText().toString());
        assertEquals("Bug fixes and a faster EPG.", ((TextView) update.findViewById(R.id.app_update_notes)).getText().toString());
        // "Later" goes back to the splash screen instead of continuing straight to activation.
        update.findViewById(R.id.app_update_later).performClick();
        Intent later = shadowOf(update).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), later.getComponent().getClassName());
        assertTrue(later.getBooleanExtra("com.screenscs.skip_app_update", false));
    }

    @Test
    public void refusedCodeIsShownAndGateStaysClosed() {
        SharedPref sharedPref = new SharedPref(context());
        // Gives the stored state a home background, as it has after the provider DNS step, without
        // going through the splash screen.
        sharedPref.setHomeBackground(SERVER + "media/home-background.jpg");
        ActivationActivity activation = Robolectric.buildActivity(ActivationActivity.class).setup().get();
        ((EditText) activation.findViewById(R.id.coupon)).setText("1234-5678");
        activation.findViewById(R.id.codecoupon).performClick();

        TextView status = activation.findViewById(R.id.tv_activation_status);
        waitFor(() -> status.getVisibility() == View.VISIBLE);
        assertEquals("Invalid activation code", status.getText().toString());
        // After the refusal the button is enabled again, no token is stored, the user is not
        // logged in, and the screen stays open without starting anything.
        assertTrue(activation.findViewById(R.id.codecoupon).isEnabled());
        assertEquals("", sharedPref.getActivationToken());
        assertFalse(sharedPref.isLogged());
        assertFalse(activation.isFinishing());
        assertNull(shadowOf(activation).getNextStartedActivity());
    }

    @Test
    public void expiredSessionGoesBackToActivation() {
        // a session whose expiry (epoch seconds) has passed
        SharedPref sharedPref = new SharedPref(context());
        sharedPref.setLoginDetails("demo", "demo123", "", 1, "Active", "1700000000", "0", "0", "1600000000", "1",
                false, "1.5.12", 2, "127.0.0.1", "18080", "443", "http", "1935", 1700000000, "", "UTC", "1", "[\"ts\"]");
        // The session is marked logged in and holds a token, so only the past expiry can send it
        // back.
        sharedPref.setIsLogged(true);
        sharedPref.setActivationToken("expired-session");

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, splash(true)).setup().get();
        assertEquals(ActivationActivity.class.getName(), next(splash).getComponent().getClassName());
        // Besides routing to activation, the splash screen clears the token and the logged-in
        // flag.
        assertEquals("", sharedPref.getActivationToken());
        assertFalse(sharedPref.isLogged());
    }

    @Test
    public void providerDnsCutWhileReadingIsAnError() throws Exception {
        // In the stand-in's place: the headers promise 100 bytes, the connection ends after 10.
        StubServer.stop();
        // Binds the port from the "stub.port" property, 18080 by default, so the client's request
        // reaches this socket.
        try (ServerSocket server = StubServer.bind(Integer.getInteger("stub.port", 18080))) {
            new Thread(() -> {
                try (Socket s = server.accept()) {
                    // The status line and headers promise 100 body bytes, but only 10 follow.
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n{\"base_url".getBytes());
                    // Ends only the output side, so the client reads the end of the stream partway
                    // through the body while the socket stays open.
                    s.shutdownOutput();
                    InputStream in = s.getInputStream();
                    while (in.read() != -1) ;
                } catch (Exception ignored) {
                }
            }).start();
            String[] error = {null};
            ProviderDnsClient.fetchProviderDns(context(), new ProviderDnsClient.DnsCallback() {
                // A success leaves the slot null, so the test passes only when onError is called.
                @Override public void onSuccess(String baseUrl) {}
                @Override public void onError(String e) { error[0] = e; }
            });
            // The server socket is closed when the try block ends, after the error has arrived.
            waitFor(() -> error[0] != null);
        }
    }
}
