/*
 * Polls this app's received and sent byte counters on the main thread and reports to a listener
 * how much each grew since the previous poll. Building the object records baseline counts and
 * starts the polling at once. The loop repeats until onDestroy removes the pending task.
 */
package com.belvivan.Util;

import android.net.TrafficStats;
import android.os.Handler;
import android.os.Looper;

public class NetworkUsageMonitor {

    public interface NetworkUsageListener {
        void onDataUsageUpdated(long rxBytesDelta, long txBytesDelta);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private long lastRxBytes;
    private long lastTxBytes;
    private final NetworkUsageListener listener;

    public NetworkUsageMonitor(NetworkUsageListener listener) {
        this.listener = listener;
        lastRxBytes = TrafficStats.getUidRxBytes(android.os.Process.myUid());
        lastTxBytes = TrafficStats.getUidTxBytes(android.os.Process.myUid());
        // The first run is posted immediately, so its deltas cover only the moments since the
        // baseline and are usually near zero.
        startMonitoring();
    }

    private void startMonitoring() {
        handler.post(updateDataUsageTask);
    }

    private void stopMonitoring() {
        handler.removeCallbacks(updateDataUsageTask);
    }

    private final Runnable updateDataUsageTask = new Runnable() {
        @Override
        public void run() {
            updateDataUsage();
            // The task reposts itself after each update. Removing it in onDestroy is the only way
            // the loop stops, and until then the handler holds this monitor and its listener.
            handler.postDelayed(this, 3000); // Update every 3 seconds
        }
    };

    private void updateDataUsage() {
        long currentRxBytes = TrafficStats.getUidRxBytes(android.os.Process.myUid());
        long currentTxBytes = TrafficStats.getUidTxBytes(android.os.Process.myUid());

        // These are per-interval deltas. For example, readings of 5,000,000 then
        // 5,300,000 report 300,000 bytes.
        long rxBytesDelta = currentRxBytes - lastRxBytes;
        long txBytesDelta = currentTxBytes - lastTxBytes;

        lastRxBytes = currentRxBytes;
        lastTxBytes = currentTxBytes;

        if (listener != null) {
            listener.onDataUsageUpdated(rxBytesDelta, txBytesDelta);
        }
    }

    public void onDestroy() {
        stopMonitoring();
    }
}
