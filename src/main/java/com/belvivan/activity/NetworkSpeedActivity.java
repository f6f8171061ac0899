/*
 * Measures latency and download throughput against the stored server each time the start button is
 * pressed. startTest builds both URLs on the UI thread, disables the button and hands the work to
 * a single background thread. That thread times a HEAD request, then streams the playlist body and
 * posts the figures back through runOnUiThread. showResult re-enables the button after success or
 * failure; onDestroy stops the executor, and showResult drops results that arrive after
 * destruction.
 */
package com.belvivan.activity;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belvivan.R;
import com.belvivan.Util.AppCompat;
import com.belvivan.Util.AppCompatActivity;
import com.belvivan.Util.ApplicationUtil;
import com.belvivan.Util.SharedPref;

import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Speed test against the playlist's panel: the latency of a request to the panel root, then the
 * download rate of the account's M3U playlist (get.php), read for at most 10 seconds or 50 MB.
 */
public class NetworkSpeedActivity extends AppCompatActivity {

    /**
     * Cutoffs for the download phase; reading stops at whichever is reached first.
     */
    private static final long MAX_MILLIS = 10_000;
    private static final long MAX_BYTES = 50L * 1024 * 1024;

    /**
     * A single worker thread, so tests never run in parallel; the button also stays disabled until
     * showResult.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private TextView tvStatus, tvPing, tvDownload;
    private ProgressBar progress;
    private Button btnStart;
    private SharedPref sharedPref;

    @Override
    public int setAppCompat() {
        return AppCompat.COMPAT();
    }

    @Override
    public int setLayoutResourceId() {
        return R.layout.activity_network_speed;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.theme_bg).setBackgroundResource(ApplicationUtil.openThemeBg(this));
        findViewById(R.id.iv_back_page).setOnClickListener(v -> onBackPressed());
        sharedPref = new SharedPref(this);
        tvStatus = findViewById(R.id.tv_phase_status);
        tvPing = findViewById(R.id.tv_ping_value);
        tvDownload = findViewById(R.id.tv_download_value);
        progress = findViewById(R.id.pb_overall_test);
        btnStart = findViewById(R.id.btn_start_test);
        btnStart.setOnClickListener(v -> startTest());
    }

    private void startTest() {
        // HttpUrl.parse returns null for anything that is not an http or https URL, so a missing
        // or malformed server is reported before any network use.
        HttpUrl server = HttpUrl.parse(sharedPref.getServerURL());
        if (server == null) {
            tvStatus.setText(R.string.err_server_not_connected);
            return;
        }
        // addPathSegment appends after the server's path (replacing an empty last segment left by
        // a trailing slash), and HttpUrl percent-encodes the username and password query values.
        HttpUrl playlist = server.newBuilder().addPathSegment("get.php")
                .addQueryParameter("username", sharedPref.getUserName())
                .addQueryParameter("password", sharedPref.getPassword())
                .addQueryParameter("type", "m3u_plus").build();
        btnStart.setEnabled(false);
        progress.setVisibility(View.VISIBLE);
        tvPing.setText("");
        tvDownload.setText("");
        tvStatus.setText(R.string.test_checking_ping);
        executor.execute(() -> {
            try {
                long start = SystemClock.elapsedRealtime();
                // Ping is the wall time of the whole HEAD call, including connection setup; the
                // response is closed at once because only the timing matters, and any HTTP status
                // counts as a reply.
                ApplicationUtil.getOkHttpClient().newCall(new Request.Builder().url(server).head().build()).execute().close();
                long ping = SystemClock.elapsedRealtime() - start;
                runOnUiThread(() -> {
                    tvPing.setText(String.format(Locale.US, "%d ms", ping));
                    tvStatus.setText(R.string.test_testing_download);
                });

                long bytes = 0;
                // Restarting the clock keeps the ping phase out of the download time.
                start = SystemClock.elapsedRealtime();
                try (Response response = ApplicationUtil.getOkHttpClient().newCall(new Request.Builder().url(playlist).build()).execute()) {
                    // A non-2xx playlist response is thrown into the catch and reported as not
                    // connected.
                    if (!response.isSuccessful()) throw new java.io.IOException("HTTP " + response.code());
                    InputStream in = response.body().byteStream();
                    byte[] buffer = new byte[16 * 1024];
                    for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                        bytes += n;
                        // The limits are checked only after each read returns, so the count can
                        // pass MAX_BYTES by up to one 16 KB buffer; break leaves the
                        // try-with-resources, which closes the response.
                        if (bytes >= MAX_BYTES || SystemClock.elapsedRealtime() - start >= MAX_MILLIS) break;
                    }
                }
                // At least 1 ms, so a tiny playlist on a fast link still gives a finite rate.
                double seconds = Math.max(1, SystemClock.elapsedRealtime() - start) / 1000.0;
                // Decimal megabits per second: 5,000,000 bytes in 4 s gives 40,000,000 bits / 4 /
                // 1,000,000 = 10.00 Mbps.
                double mbps = bytes * 8 / seconds / 1_000_000;
                long total = bytes;
                runOnUiThread(() -> showResult(String.format(Locale.US, "%.2f Mbps (%s)", mbps, ApplicationUtil.readableFileSize(total)), R.string.test_completed));
            } catch (Exception e) {
                e.printStackTrace();
                // A failure in either phase shows the same status; the download field stays blank
                // because startTest cleared it.
                runOnUiThread(() -> showResult(null, R.string.err_server_not_connected));
            }
        });
    }

    private void showResult(String download, int status) {
        // Results posted after the activity is gone are dropped instead of touching destroyed
        // views.
        if (isDestroyed()) return;
        progress.setVisibility(View.GONE);
        if (download != null) tvDownload.setText(download);
        tvStatus.setText(status);
        btnStart.setEnabled(true);
        btnStart.setText(R.string.test_restart);
    }

    @Override
    protected void onDestroy() {
        // Interrupts a running test and rejects new ones; any result that still gets posted is
        // dropped by showResult.
        executor.shutdownNow();
        super.onDestroy();
    }
}
