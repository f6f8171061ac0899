package com.belvivan.Util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

/**
 * Static, context-taking form of Network.isConnected(), plus the transport checks used for the
 * Wi-Fi/Ethernet icon.
 */
public class NetworkUtils {

    private static NetworkCapabilities capabilities(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return null;
        return cm.getNetworkCapabilities(cm.getActiveNetwork());
    }

    /**
     * Like Network.isConnected(): true when the active network reports any capabilities.
     */
    public static boolean isConnected(Context context) {
        return capabilities(context) != null;
    }

    public static boolean isConnectedWifi(Context context) {
        NetworkCapabilities caps = capabilities(context);
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    public static boolean isConnectedEthernet(Context context) {
        NetworkCapabilities caps = capabilities(context);
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
    }
}
