/*
 * Builds the bodies for panel and notification requests. getAPIRequest and getAPIRequestID return
 * URL-encoded form strings that the caller sends itself. The other two builders return OkHttp
 * FormBody objects, which encode their own fields. isNetworkAvailable delegates to NetworkUtils
 * with the context given at construction.
 */
package com.belvivan.Util.helper;

import android.content.Context;

import com.belvivan.BuildConfig;
import com.belvivan.Util.NetworkUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import okhttp3.FormBody;
import okhttp3.RequestBody;

/**
 * Network check and request bodies for the Xtream panel (player_api.php) and the notification
 * endpoint.
 */
public class Helper {
    private final Context context;

    public Helper(Context context) {
        this.context = context;
    }

    public boolean isNetworkAvailable() {
        return NetworkUtils.isConnected(context);
    }

    /**
     * URL-encoded form body, e.g. "username=U&password=P&action=get_live_streams".
     */
    public String getAPIRequest(String action, String username, String password) {
        // Each value is encoded, so a password such as "a&b c" becomes "a%26b+c" and cannot add
        // extra fields. A null argument throws NullPointerException from URLEncoder.
        return "username=" + encode(username) + "&password=" + encode(password) + "&action=" + encode(action);
    }

    /**
     * getAPIRequest plus one "&key=value" pair, e.g. stream_id for get_simple_data_table.
     */
    public String getAPIRequestID(String action, String key, String value, String username, String password) {
        // The extra pair follows the action, e.g. "...&action=get_simple_data_table&stream_id=42".
        return getAPIRequest(action, username, password) + "&" + encode(key) + "=" + encode(value);
    }

    public RequestBody getAPIRequestLogin(String username, String password) {
        return new FormBody.Builder()
                .add("username", username)
                .add("password", password)
                .build();
    }

    public RequestBody getAPIRequestNSofts(String action) {
        return new FormBody.Builder()
                .add("action", action)
                .add("api_name", BuildConfig.API_NAME)
                .build();
    }

    /**
     * Encoding uses UTF-8 bytes, so "é" becomes "%C3%A9" and a space becomes "+".
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported.
            throw new IllegalStateException(e);
        }
    }
}
