package com.belvivan;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.belvivan.Util.SharedPref;
import com.belvivan.Util.helper.JSHelper;
import com.belvivan.database.AppDatabase;
import com.belvivan.database.CatDatabase;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Base of the tests that run the app against the stand-in servers of stubs/ (started afresh for each test). */
@RunWith(RobolectricTestRunner.class)
public abstract class StubTest {
    protected static final String SERVER = "http://127.0.0.1:" + Integer.getInteger("stub.port", 18080) + "/";

    @Before
    public void startStubs() throws Exception {
        StubServer.start(Integer.getInteger("stub.port", 18080), System.getProperty("stub.data", "stubs/data.json"));
        // JSHelper's instance holds the first test's application (its preferences): each test gets its own
        Field helper = JSHelper.class.getDeclaredField("instance");
        helper.setAccessible(true);
        helper.set(null, null);
        // The Room singletons outlive a test's application: each test starts from empty tables
        offMainThread(() -> {
            AppDatabase.getDatabase(context()).clearAllTables();
            CatDatabase.getInstance(context()).clearAllTables();
            return null;
        });
    }

    protected static Context context() {
        return ApplicationProvider.getApplicationContext();
    }

    /** Runs the main looper until the condition holds (background work posts its results there). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs work on a background thread, as the app does with Room. */
    protected static <T> T offMainThread(Callable<T> work) throws Exception {
        return Executors.newSingleThreadExecutor().submit(work).get();
    }

    /** Like waitFor, with a condition read from Room on a background thread. */
    protected static void waitForRoom(Callable<Boolean> condition) {
        waitFor(() -> {
            try {
                return offMainThread(condition);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Lays a list out at 1000 x 1000 pixels, so that its rows exist. */
    protected static RecyclerView laidOut(RecyclerView rv) {
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 1000);
        return rv;
    }

    /** Holds AsyncTask's serial executor, as a slow database read would, until the latch is counted down (10 s at most). */
    protected static CountDownLatch holdAsyncTasks() {
        CountDownLatch held = new CountDownLatch(1);
        AsyncTask.execute(() -> {
            try {
                held.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        });
        return held;
    }

    /** A playlist logged in as the panel's demo account (screens behind the activation gate start from here). */
    protected static SharedPref loggedIn() {
        SharedPref sharedPref = new SharedPref(context());
        sharedPref.setLoginDetails("demo", "demo123", "", 1, "Active", "1830297600", "0", "0", "1700000000", "1",
                false, "1.5.12", 2, "127.0.0.1", String.valueOf(Integer.getInteger("stub.port", 18080)), "443", "http",
                "1935", 1700000000, "", "UTC", "1", "[\"ts\"]");
        sharedPref.setIsLogged(true);
        return sharedPref;
    }
}
