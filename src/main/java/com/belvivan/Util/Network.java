/*
 * Reports whether the device has an active network, using the application context fetched when the
 * object is built.
 */
package com.belvivan.Util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.belvivan.activity.MyApplication;

public class Network {
    private Context context;

    public Network() {
        context = MyApplication.getInstance(); // Use application context
    }

    public boolean isConnected() {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        android.net.Network activeNetwork = cm.getActiveNetwork();
        NetworkCapabilities caps = cm.getNetworkCapabilities(activeNetwork);

        // With no active network, the capabilities lookup returns null and the result is false.
        // Any active network counts, even one without internet access.
        return caps != null;
    }
}
