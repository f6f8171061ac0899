/*
 * Sends device-activation, entitlement and token-refresh requests to a backend over OkHttp and
 * hands each outcome to an ActivationCallback on the main thread through one Handler. A single
 * shared instance is built from the application context. Its base URL comes from shared
 * preferences or, if that is blank, the build config, and is normalised to end in "/" and contain
 * "/api". redeem parses the raw activecode.php JSON itself and assembles a RedeemResponse.
 * checkEntitlement and refreshToken both go through executeCall, which decodes an ApiResponse
 * envelope with Gson. Because baseUrl is read only when a request is built, setBaseUrl affects
 * later requests but not ones already sent.
 */
package com.belvivan.activation;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.belvivan.BuildConfig;
import com.belvivan.Util.ApplicationUtil;
import com.belvivan.Util.SharedPref;
import com.belvivan.activation.model.ApiError;
import com.belvivan.activation.model.ApiResponse;
import com.belvivan.activation.model.EntitlementResponse;
import com.belvivan.activation.model.ProvisioningData;
import com.belvivan.activation.model.RedeemResponse;
import com.belvivan.activation.model.RefreshTokenRequest;
import com.belvivan.activation.model.RefreshTokenResponse;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Client class for backend activation operations.
 * Uses OkHttp and Gson to communicate with external server API endpoints.
 * Includes safety checks for URL formats and duplicate API paths.
 */
public class ActivationClient {
    private static final String TAG = "ActivationClient";
    /**
     * Volatile so the double-checked locking in getInstance never publishes a half-constructed
     * client to another thread.
     */
    private static volatile ActivationClient instance;
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    private final OkHttpClient httpClient;
    private final Gson gson;
    private final Handler mainHandler;
    private final Context context;
    /**
     * Volatile because setBaseUrl writes it under the instance lock while the request methods read
     * it without locking.
     */
    private volatile String baseUrl;

    private ActivationClient(Context context) {
        this.context = context.getApplicationContext();
        this.httpClient = ApplicationUtil.getOkHttpClient();
        this.gson = new Gson();
        this.mainHandler = new Handler(Looper.getMainLooper());

        SharedPref sharedPref = new SharedPref(this.context);
        String providerUrl = sharedPref.getProviderBaseUrl();
        if (providerUrl == null || providerUrl.trim().isEmpty()) {
            providerUrl = BuildConfig.ACTIVATION_BASE_URL;
            if (!providerUrl.endsWith("/")) providerUrl += "/";
            if (!providerUrl.contains("/api")) providerUrl += "api/";
        } else {
            if (!providerUrl.endsWith("/")) providerUrl += "/";
            if (!providerUrl.contains("/api")) providerUrl += "api/";
        }
        this.baseUrl = providerUrl;
    }

    /**
     * Only the first call's context is used to build the client; contexts passed on later calls
     * are ignored.
     */
    public static ActivationClient getInstance(Context context) {
        if (instance == null) {
            synchronized (ActivationClient.class) {
                if (instance == null) {
                    instance = new ActivationClient(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Dynamically updates the backend origin URL.
     * Validates and appends /api/ directory if absent.
     */
    public synchronized void setBaseUrl(String url) {
        // Null or blank input is ignored, so the previous base URL stays in effect.
        if (url == null || url.trim().isEmpty()) {
            return;
        }
        url = url.trim();
        if (!url.endsWith("/")) {
            url += "/";
        }
        if (!url.contains("/api")) {
            url += "api/";
        }
        this.baseUrl = url;
        Log.i(TAG, "ActivationClient base URL dynamically updated to: " + this.baseUrl);
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * Redeems the specified activation code with the backend activecode.php endpoint.
     */
    public void redeem(String activationCode, String deviceId, String platform, String appVersion, String deviceName, final ActivationCallback<RedeemResponse> callback) {
        // A null code is sent as an empty string; the trimmed value also seeds the fallback
        // credentials and the ids built below.
        String safeCode = activationCode != null ? activationCode.trim() : "";
        FormBody body = new FormBody.Builder()
                .add("code", safeCode)
                .build();

        Request request = new Request.Builder()
                .url(baseUrl + "activecode.php")
                .post(body)
                .addHeader("Content-Type", "application/x-www-form-urlencoded")
                .addHeader("Accept", "application/json")
                .build();

        // Debug log of the full request URL.
        Log.d(TAG, "Submitting activation request to: " + request.url());

        // OkHttp runs these callbacks on its own worker thread, which is why every result is
        // re-posted through mainHandler.
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                Log.e(TAG, "Network failure calling " + request.url(), e);
                mainHandler.post(() -> callback.onFailure(e));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body can be read only once, so it is captured here for both parsing and the
                // error message.
                String bodyStr = response.body() != null ? response.body().string() : "";
                Log.d(TAG, "activecode response from " + request.url() + " [HTTP " + response.code() + "]");

                // Only 404 is rejected by status code; other HTTP errors fall through to JSON
                // parsing, and a non-JSON body ends in PARSE_ERROR.
                if (response.code() == 404) {
                    ApiError err = new ApiError("HTTP_404", "Endpoint activecode.php not found at " + request.url());
                    mainHandler.post(() -> callback.onError(err));
                    return;
                }

                try {
                    JSONObject jsonRes = new JSONObject(bodyStr);

                    // Three rejection checks run in order, and each fires only when its key is
                    // present; the first that matches sends its message, or a default one, as
                    // INVALID_CODE.
                    if (jsonRes.has("status") && "error".equalsIgnoreCase(jsonRes.optString("status"))) {
                        String errMsg = jsonRes.optString("message", "Invalid activation code");
                        ApiError err = new ApiError("INVALID_CODE", errMsg);
                        mainHandler.post(() -> callback.onError(err));
                        return;
                    }

                    if (jsonRes.has("validation") && !jsonRes.optBoolean("validation", true)) {
                        String errMsg = jsonRes.optString("message", "Coupon/Code is not valid");
                        ApiError err = new ApiError("INVALID_CODE", errMsg);
                        mainHandler.post(() -> callback.onError(err));
                        return;
                    }

                    if (jsonRes.has("result") && !jsonRes.optBoolean("result", true)) {
                        String errMsg = jsonRes.optString("message", "Activation failed");
                        ApiError err = new ApiError("INVALID_CODE", errMsg);
                        mainHandler.post(() -> callback.onError(err));
                        return;
                    }

                    String username = jsonRes.optString("username", "");
                    String password = jsonRes.optString("password", "");
                    String expDate = jsonRes.optString("exp_date", "");

                    // Host and port default to the values saved in preferences, with fixed
                    // fallbacks when those are empty.
                    SharedPref sharedPref = new SharedPref(context);
                    String defHost = sharedPref.getServerURLData();
                    if (defHost.isEmpty()) defHost = "provider.example";
                    String defPort = sharedPref.getPort();
                    if (defPort.isEmpty()) defPort = "25461";

                    // Top-level "host" and "port" keys override the defaults when present.
                    String resolvedHost = jsonRes.optString("host", defHost);
                    String resolvedPort = jsonRes.optString("port", defPort);

                    // Nested user_info fills only fields still empty; if user_info is not a JSON
                    // object, getJSONObject throws and the catch reports PARSE_ERROR.
                    if (jsonRes.has("user_info")) {
                        JSONObject userInfo = jsonRes.getJSONObject("user_info");
                        if (username.isEmpty()) username = userInfo.optString("username", "");
                        if (password.isEmpty()) password = userInfo.optString("password", "");
                        if (expDate.isEmpty()) expDate = userInfo.optString("exp_date", "");
                    }

                    if (jsonRes.has("server_info")) {
                        JSONObject serverInfo = jsonRes.getJSONObject("server_info");
                        if (defHost.equals(resolvedHost)) resolvedHost = serverInfo.optString("url", defHost);
                        if (defPort.equals(resolvedPort)) resolvedPort = serverInfo.optString("port", defPort);
                    }

                    // A "success" status without a username makes the activation code serve as
                    // both username and password.
                    if (username.isEmpty() && jsonRes.has("status") && "success".equalsIgnoreCase(jsonRes.optString("status"))) {
                        username = safeCode;
                        password = safeCode;
                    }

                    // Provisioning requires both credentials; otherwise the server's message, or a
                    // default, is reported as ACTIVATION_FAILED.
                    if (!username.isEmpty() && !password.isEmpty()) {
                        ProvisioningData provData = new ProvisioningData();
                        provData.setUsername(username);
                        provData.setPassword(password);
                        provData.setServerUrl(resolvedHost);
                        provData.setServerPort(resolvedPort);
                        // Protocol, playlist name and stream format are fixed here rather than
                        // taken from the response.
                        provData.setServerProtocol("http");
                        provData.setPlaylistName("Example Playlist");
                        provData.setStreamFormat("ts");

                        RedeemResponse redeemRes = new RedeemResponse();
                        // Identifiers are derived from the code: for "ABC123" this gives licenseId
                        // "act_ABC123", accessToken "token_ABC123" and refreshToken "rf_ABC123".
                        redeemRes.setLicenseId("act_" + safeCode);
                        redeemRes.setDeviceId(deviceId);
                        redeemRes.setStatus("active");
                        redeemRes.setExpiresAt(expDate);
                        redeemRes.setAccessToken("token_" + safeCode);
                        redeemRes.setRefreshToken("rf_" + safeCode);
                        redeemRes.setProvisioning(provData);

                        mainHandler.post(() -> callback.onSuccess(redeemRes));
                    } else {
                        String errMsg = jsonRes.optString("message", "Invalid activation code or credentials missing");
                        ApiError err = new ApiError("ACTIVATION_FAILED", errMsg);
                        mainHandler.post(() -> callback.onError(err));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Failed to parse activecode response", e);
                    // The raw body is cut to its first 100 characters plus "..." so a large HTML
                    // error page does not flood the message.
                    ApiError err = new ApiError("PARSE_ERROR", "Server returned: " + (bodyStr.length() > 100 ? bodyStr.substring(0, 100) + "..." : bodyStr));
                    mainHandler.post(() -> callback.onError(err));
                }
            }
        });
    }

    /**
     * Fetches current subscription entitlement details for the specified bearer access token.
     */
    public void checkEntitlement(String accessToken, final ActivationCallback<EntitlementResponse> callback) {
        // Bearer-token GET whose envelope is decoded by executeCall.
        Request request = new Request.Builder()
                .url(baseUrl + "me/entitlement")
                .get()
                .addHeader("Authorization", "Bearer " + accessToken)
                .addHeader("Accept", "application/json")
                .build();

        // The anonymous TypeToken subclass keeps the full generic type at runtime, so Gson can
        // build the nested EntitlementResponse instead of a plain map.
        Type type = new TypeToken<ApiResponse<EntitlementResponse>>(){}.getType();
        executeCall(request, type, callback);
    }

    /**
     * Refreshes device tokens using the refresh token.
     */
    public void refreshToken(String refreshToken, String deviceId, final ActivationCallback<RefreshTokenResponse> callback) {
        RefreshTokenRequest reqData = new RefreshTokenRequest(refreshToken, deviceId);
        // Gson serialises the refresh token and device id into the JSON body.
        RequestBody body = RequestBody.create(gson.toJson(reqData), JSON_MEDIA_TYPE);

        Request request = new Request.Builder()
                .url(baseUrl + "auth/refresh")
                .post(body)
                .addHeader("Content-Type", "application/json")
                .addHeader("Accept", "application/json")
                .build();

        Type type = new TypeToken<ApiResponse<RefreshTokenResponse>>(){}.getType();
        executeCall(request, type, callback);
    }

    /**
     * Shared request path: the caller supplies the full ApiResponse<T> type, and every outcome
     * reaches exactly one callback method on the main thread.
     */
    private <T> void executeCall(Request request, final Type typeOfApiResponse, final ActivationCallback<T> callback) {
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                Log.e(TAG, "Network failure calling " + request.url(), e);
                mainHandler.post(() -> callback.onFailure(e));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String bodyStr = response.body() != null ? response.body().string() : "";
                Log.d(TAG, "Response from " + request.url() + " [code " + response.code() + "]");

                // For non-2xx replies an error object in the body takes precedence; the
                // status-specific fallback message is used only when no such error can be parsed.
                if (!response.isSuccessful()) {
                    String fallbackMsg = "Server returned error (HTTP " + response.code() + ")";
                    if (response.code() == 404) {
                        fallbackMsg = "Endpoint not found (HTTP 404) at " + request.url();
                    } else if (response.code() == 502 || response.code() == 503) {
                        fallbackMsg = "Server temporarily unavailable (HTTP " + response.code() + ").";
                    }

                    try {
                        // Parse failures here are swallowed on purpose so the HTTP fallback error
                        // is still delivered.
                        ApiResponse<?> apiErr = gson.fromJson(bodyStr, typeOfApiResponse);
                        if (apiErr != null && apiErr.getError() != null) {
                            final ApiError err = apiErr.getError();
                            mainHandler.post(() -> callback.onError(err));
                            return;
                        }
                    } catch (Exception ignored) {}

                    ApiError parsedErr = new ApiError("HTTP_" + response.code(), fallbackMsg);
                    mainHandler.post(() -> callback.onError(parsedErr));
                    return;
                }

                try {
                    ApiResponse<T> apiRes = gson.fromJson(bodyStr, typeOfApiResponse);
                    // Success needs both a true success flag and non-null data; an envelope error
                    // comes next, then a generic error.
                    if (apiRes != null && apiRes.isSuccess() && apiRes.getData() != null) {
                        final T data = apiRes.getData();
                        mainHandler.post(() -> callback.onSuccess(data));
                    } else if (apiRes != null && apiRes.getError() != null) {
                        final ApiError err = apiRes.getError();
                        mainHandler.post(() -> callback.onError(err));
                    } else {
                        // A non-empty body that fits neither case is passed on as the error
                        // message, e.g. HTTP 200 with body "OK" gives ApiError("HTTP_200", "OK").
                        String genericMsg = bodyStr.isEmpty() ? "Unexpected server response (" + response.code() + ")" : bodyStr;
                        ApiError genericErr = new ApiError("HTTP_" + response.code(), genericMsg);
                        mainHandler.post(() -> callback.onError(genericErr));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "JSON parsing error for " + request.url(), e);
                    // Malformed JSON on a 2xx reply is reported as INVALID_RESPONSE without the
                    // body text.
                    ApiError parseErr = new ApiError("INVALID_RESPONSE", "Invalid response from server. Please verify the API endpoint.");
                    mainHandler.post(() -> callback.onError(parseErr));
                }
            }
        });
    }
}
