/*
 * Resolves the provider base URL by POSTing this device's id as JSON to the build-configured
 * endpoint, then stores the reply and points ActivationClient at it. getOneSignalDeviceId picks
 * the id from live OneSignal values first, then cached SharedPref values, then the installation
 * id. executeFetch enqueues the request on the shared OkHttp client and reports through
 * DnsCallback, DnsDetailsCallback or both, always on the main thread. fetchProviderDnsSync does
 * the same work while blocking and returns a string instead. On success both paths write
 * home_cards and the provider DNS into SharedPref before the base URL is handed on.
 */
package com.belvivan.activation;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.belvivan.BuildConfig;
import com.belvivan.Util.ApplicationUtil;
import com.belvivan.Util.SharedPref;
import com.belvivan.activation.model.ProviderDnsResponse;
import com.onesignal.OneSignal;

import java.io.IOException;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProviderDnsClient {
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    public static final String DEFAULT_PROVIDER_DNS_URL = "https://provider.example/api/app/v1/provider-dns";

    private final OkHttpClient httpClient;
    /**
     * Bound to the main looper; every callback call is posted through it, so DnsCallback and
     * DnsDetailsCallback run on the UI thread even though OkHttp answers on a worker thread.
     */
    private final Handler mainHandler;
    private static volatile ProviderDnsClient instance;
    private static final String TAG = "ProviderDnsClient";

    public interface DnsCallback {
        void onSuccess(String baseUrl);
        void onError(String error);
    }

    /**
     * Extended callback that includes home_background and home_cards along with base_url.
     */
    public interface DnsDetailsCallback {
        void onSuccess(ProviderDnsResponse response);
        void onError(String error);
    }

    private ProviderDnsClient() {
        this.httpClient = ApplicationUtil.getOkHttpClient();
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Lazy singleton with double-checked locking: the outer check skips the lock once the instance
     * exists, and the inner check stops two racing threads from each building a client.
     */
    public static ProviderDnsClient getInstance() {
        if (instance == null) {
            synchronized (ProviderDnsClient.class) {
                if (instance == null) {
                    instance = new ProviderDnsClient();
                }
            }
        }
        return instance;
    }

    public static String getProviderDnsUrl() {
        return BuildConfig.PROVIDER_DNS_URL;
    }

    /**
     * The value is trimmed before parsing, so an id padded with spaces is accepted. Null, empty or
     * whitespace-only input, and anything UUID.fromString rejects, give false instead of an
     * exception.
     */
    public static boolean isValidUuid(String value) {
        if (value == null || value.trim().isEmpty()) {
            return false;
        }
        try {
            UUID.fromString(value.trim());
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Returns the first usable id from five sources in this order: live OneSignal id, live push
     * subscription id, cached OneSignal id, cached push subscription id, installation id. A valid
     * live id is also written to SharedPref, so later calls still find it when the SDK yields
     * nothing. Any Throwable thrown while reading the SDK falls through to the next source. The
     * installation id is returned as stored, without trimming or validation.
     */
    public static String getOneSignalDeviceId(Context context) {
        SharedPref sharedPref = new SharedPref(context);
        try {
            String onesignalId = OneSignal.getUser().getOnesignalId();
            if (isValidUuid(onesignalId)) {
                sharedPref.setOnesignalId(onesignalId.trim());
                return onesignalId.trim();
            }
        } catch (Throwable t) {
            // fall through to the next source
        }

        try {
            String psId = OneSignal.getUser().getPushSubscription().getId();
            if (isValidUuid(psId)) {
                sharedPref.setPushSubscriptionId(psId.trim());
                return psId.trim();
            }
        } catch (Throwable t) {
            // fall through to the cached ids
        }

        String cachedOneSignal = sharedPref.getOnesignalId();
        if (isValidUuid(cachedOneSignal)) {
            return cachedOneSignal.trim();
        }

        String cachedPS = sharedPref.getPushSubscriptionId();
        if (isValidUuid(cachedPS)) {
            return cachedPS.trim();
        }

        return sharedPref.getInstallationId();
    }

    /**
     * Fetches the provider-dns mapping.
     */
    public static void fetchProviderDns(final Context context, final DnsCallback callback) {
        ProviderDnsClient client = getInstance();
        // Only the application context is captured by the enqueued callback, so the caller's
        // Context is not held until the response arrives.
        client.executeFetch(context.getApplicationContext(), callback, null);
    }

    /**
     * Fetches the provider-dns mapping plus home background and home cards configuration.
     */
    public static void fetchProviderDnsDetails(final Context context, final DnsDetailsCallback callback) {
        ProviderDnsClient client = getInstance();
        client.executeFetch(context.getApplicationContext(), null, callback);
    }

    public void executeFetch(final Context context, final DnsCallback callback) {
        executeFetch(context, callback, null);
    }

    /**
     * Either callback may be null. Each non-null one gets the same outcome, so passing both yields
     * the bare URL and the parsed response from one request. The SharedPref made here is written
     * later from the OkHttp worker thread.
     */
    public void executeFetch(final Context context, final DnsCallback callback, final DnsDetailsCallback detailsCallback) {
        SharedPref sharedPref = new SharedPref(context);
        final String deviceId = getOneSignalDeviceId(context);
        final String url = getProviderDnsUrl();

        JSONObject bodyJson = new JSONObject();
        try {
            bodyJson.put("device_id", deviceId);
        } catch (Exception e) {
            // ignore
        }

        RequestBody requestBody = RequestBody.create(bodyJson.toString(), JSON_MEDIA_TYPE);
        String ua = "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ") AppleWebKit/537.36 (KHTML, like Gecko) Chrome/156.0.0.0 Mobile Safari/537.36";

        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .addHeader("Accept", "application/json")
                .addHeader("Content-Type", "application/json")
                .addHeader("Cache-Control", "no-cache")
                .addHeader("Pragma", "no-cache")
                .addHeader("User-Agent", ua)
                .build();

        Log.d(TAG, "Fetching provider DNS from " + url + " with device_id=" + deviceId);

        // enqueue returns at once. onFailure and onResponse run on an OkHttp worker thread, which
        // is why each callback below is wrapped in mainHandler.post.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                Log.e(TAG, "Failed to fetch provider DNS", e);
                mainHandler.post(() -> {
                    String err = e.getMessage() != null ? e.getMessage() : "Network error";
                    if (callback != null) {
                        callback.onError(err);
                    }
                    if (detailsCallback != null) {
                        detailsCallback.onError(err);
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                final String responseBody;
                try {
                    // The body can be read only once, so it is read here and the string is reused
                    // for logging, the error text and parsing. A missing body becomes an empty
                    // string, which later fails JSON parsing.
                    responseBody = response.body() != null ? response.body().string() : "";
                } catch (IOException e) {
                    // A failure while reading the body takes the same path as a network failure,
                    // so callers see one error per request.
                    onFailure(call, e);
                    return;
                }
                Log.d(TAG, "Provider DNS response [HTTP " + response.code() + "]: " + responseBody);

                // Non-2xx replies skip every SharedPref write. The error carries the status and
                // the raw body, e.g. "Server returned HTTP 503: ...".
                if (!response.isSuccessful()) {
                    mainHandler.post(() -> {
                        String err = "Server returned HTTP " + response.code() + ": " + responseBody;
                        if (callback != null) {
                            callback.onError(err);
                        }
                        if (detailsCallback != null) {
                            detailsCallback.onError(err);
                        }
                    });
                    return;
                }

                try {
                    JSONObject jsonResponse = new JSONObject(responseBody);
                    String baseUrl = jsonResponse.optString("base_url", "");

                    // Parse and store home_background locally if present in the response
                    if (jsonResponse.has("home_background")) {
                        // home_background is handled before the base_url check, so it is stored
                        // even when the reply is rejected for an empty base_url. An explicit JSON
                        // null, an empty string or the text "null" clears it; a missing key leaves
                        // the stored value untouched.
                        if (jsonResponse.isNull("home_background")) {
                            sharedPref.setHomeBackground(null);
                        } else {
                            String hbg = jsonResponse.optString("home_background", "");
                            if (hbg.isEmpty() || "null".equalsIgnoreCase(hbg)) {
                                sharedPref.setHomeBackground(null);
                            } else {
                                sharedPref.setHomeBackground(hbg);
                            }
                        }
                    }

                    // The order here is: cache the cards, store the provider DNS, repoint
                    // ActivationClient, then post the callbacks. All writes are therefore issued
                    // before any callback runs.
                    if (!baseUrl.isEmpty()) {
                        // Cache home cards if present
                        cacheHomeCards(sharedPref, jsonResponse);

                        // Store it in standard SharedPref configurations
                        sharedPref.updateProviderDns(baseUrl);

                        // Point the activation client at the provider's API path
                        String apiBase = baseUrl.endsWith("/") ? baseUrl + "api/" : baseUrl + "/api/";
                        // The result always ends in a single-slash "/api/": "host/" becomes
                        // "host/api/", and "host" also becomes "host/api/".
                        ActivationClient.getInstance(context).setBaseUrl(apiBase);

                        Log.i(TAG, "Provider DNS successfully resolved to: " + baseUrl);

                        // Parse full response object for details callback
                        final ProviderDnsResponse dnsResponse = ProviderDnsResponse.fromJson(jsonResponse);

                        // The details object is parsed on the worker thread before posting. Both
                        // callbacks then run in one posted task, the simple one first.
                        mainHandler.post(() -> {
                            if (callback != null) callback.onSuccess(baseUrl);
                            if (detailsCallback != null) detailsCallback.onSuccess(dnsResponse);
                        });
                    } else {
                        String msg = jsonResponse.optString("message", "Empty base_url in response");
                        mainHandler.post(() -> {
                            if (callback != null) callback.onError(msg);
                            if (detailsCallback != null) detailsCallback.onError(msg);
                        });
                    }
                } catch (Exception e) {
                    // Catches invalid JSON, including an empty body, and any runtime failure from
                    // the SharedPref or ActivationClient steps above. All of these are reported as
                    // a parsing error.
                    Log.e(TAG, "JSON parsing error for provider DNS", e);
                    mainHandler.post(() -> {
                        String msg = "JSON parsing error: " + e.getMessage();
                        if (callback != null) callback.onError(msg);
                        if (detailsCallback != null) detailsCallback.onError(msg);
                    });
                }
            }
        });
    }

    /**
     * Blocking counterpart of executeFetch: it sends the same request and makes the same
     * SharedPref and ActivationClient updates on the calling thread, so it cannot run on Android's
     * main thread. It never throws for a failed fetch; it falls back to the stored provider base
     * URL.
     */
    public static String fetchProviderDnsSync(Context context) {
        SharedPref sharedPref = new SharedPref(context);
        String deviceId = getOneSignalDeviceId(context);
        String url = getProviderDnsUrl();

        JSONObject bodyJson = new JSONObject();
        try {
            bodyJson.put("device_id", deviceId);
        } catch (Exception ignored) {}

        RequestBody requestBody = RequestBody.create(bodyJson.toString(), JSON_MEDIA_TYPE);
        String ua = "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ") AppleWebKit/537.36 (KHTML, like Gecko) Chrome/156.0.0.0 Mobile Safari/537.36";

        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .addHeader("Accept", "application/json")
                .addHeader("Content-Type", "application/json")
                .addHeader("Cache-Control", "no-cache")
                .addHeader("Pragma", "no-cache")
                .addHeader("User-Agent", ua)
                .build();

        // try-with-resources closes the response, and with it the body, on every path, including
        // the early return.
        try (Response response = getInstance().httpClient.newCall(request).execute()) {
            if (response.isSuccessful() && response.body() != null) {
                String bodyStr = response.body().string();
                JSONObject jsonResponse = new JSONObject(bodyStr);
                String baseUrl = jsonResponse.optString("base_url", "");

                // Parse and store home_background locally if present
                if (jsonResponse.has("home_background")) {
                    if (jsonResponse.isNull("home_background")) {
                        sharedPref.setHomeBackground(null);
                    } else {
                        String hbg = jsonResponse.optString("home_background", "");
                        if (hbg.isEmpty() || "null".equalsIgnoreCase(hbg)) {
                            sharedPref.setHomeBackground(null);
                        } else {
                            sharedPref.setHomeBackground(hbg);
                        }
                    }
                }

                if (!baseUrl.isEmpty()) {
                    cacheHomeCards(sharedPref, jsonResponse);
                    sharedPref.updateProviderDns(baseUrl);
                    String apiBase = baseUrl.endsWith("/") ? baseUrl + "api/" : baseUrl + "/api/";
                    ActivationClient.getInstance(context).setBaseUrl(apiBase);
                    return baseUrl;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Synchronous provider DNS fetch error", e);
        }
        // Reached on an HTTP error, a missing body, an empty base_url or any exception. Callers
        // therefore cannot tell a fresh result from the stored one.
        return sharedPref.getProviderBaseUrl();
    }

    /**
     * Saves home_cards from the response to SharedPref.
     * A missing or null home_cards value is stored as an empty list.
     */
    private static void cacheHomeCards(SharedPref sharedPref, JSONObject response) {
        // optJSONArray gives null for a missing key and for a non-array value, while isNull is
        // true for a missing key or JSON null. An array is stored as its JSON text, a missing or
        // null key stores "[]", and another value such as a string leaves the cached cards
        // unchanged.
        JSONArray cardsArray = response.optJSONArray("home_cards");
        if (cardsArray != null || response.isNull("home_cards")) {
            sharedPref.setHomeCardsRaw(cardsArray == null ? "[]" : cardsArray.toString());
        }
    }
}
