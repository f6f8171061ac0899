/*
 * Fetches one page of upcoming events from the provider's app API over OkHttp and hands it to a
 * Listener on the main thread. fetchUpcoming and fetchCompetitionUpcoming differ only in the path
 * they build. Both go through upcomingUrl and then fetchPage, and fetchPage turns the body into a
 * Page with parsePage. The returned Call can be cancelled, and a cancelled call delivers nothing,
 * not even onError.
 */
package com.belvivan.activation;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belvivan.Util.ApplicationUtil;
import com.belvivan.activation.model.EventItem;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class AppEventsClient {
    private static final String TAG = "AppEventsClient";
    private static final Gson GSON = new Gson();

    /**
     * Callbacks are posted to the main looper, and at most one of them runs per request; none runs
     * once the call is cancelled.
     */
    public interface Listener {
        void onPage(@NonNull Page page);

        void onError();
    }

    public static final class Page {
        @SerializedName("data")
        private List<EventItem> events;

        @SerializedName("current_page")
        private int currentPage;

        @SerializedName("last_page")
        private int lastPage;

        @Nullable
        public List<EventItem> getEvents() {
            return events;
        }

        /**
         * Missing page numbers default to 0, so a response without them reports no next page;
         * current_page 2 with last_page 3 gives true, while 3 with 3 gives false.
         */
        public boolean hasNextPage() {
            return currentPage < lastPage;
        }
    }

    private AppEventsClient() {
    }

    public static Call fetchUpcoming(int page, Listener listener) {
        return fetchPage(upcomingUrl(ProviderDnsClient.getProviderDnsUrl(), page), listener);
    }

    public static Call fetchCompetitionUpcoming(int competitionId, int page, Listener listener) {
        return fetchPage(
                competitionUpcomingUrl(ProviderDnsClient.getProviderDnsUrl(), competitionId, page),
                listener
        );
    }

    private static Call fetchPage(HttpUrl url, Listener listener) {
        Request request = new Request.Builder()
                .url(url)
                .header("Accept", "application/json")
                .build();
        // Created per request, this handler moves OkHttp's background callbacks onto the main
        // thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Call call = ApplicationUtil.getOkHttpClient().newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                // Cancellation also arrives here as an IOException, so a cancelled call is neither
                // logged nor reported.
                if (!call.isCanceled()) {
                    Log.w(TAG, "Could not load upcoming events", e);
                    deliver(() -> listener.onError(), call);
                }
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                // try-with-resources closes the response, and with it the body, on every path,
                // including the error ones.
                try (Response current = response) {
                    ResponseBody body = current.body();
                    // A non-2xx status or an absent body is turned into an IOException, so it
                    // shares the catch below with network and parse errors.
                    if (!current.isSuccessful() || body == null) {
                        throw new IOException("Events request returned HTTP " + current.code());
                    }

                    Page page = parsePage(body.string());
                    deliver(() -> listener.onPage(page), call);
                } catch (IOException | JsonParseException e) {
                    if (!call.isCanceled()) {
                        Log.w(TAG, "Could not read upcoming events", e);
                        deliver(() -> listener.onError(), call);
                    }
                }
            }

            // The cancellation check is repeated when the posted task runs, because the call may
            // be cancelled after posting but before the main thread reaches it.
            private void deliver(Runnable action, Call call) {
                mainHandler.post(() -> {
                    if (!call.isCanceled()) {
                        action.run();
                    }
                });
            }
        });
        return call;
    }

    @NonNull
    static HttpUrl upcomingUrl(@Nullable String providerDns, int page) {
        return upcomingUrl(providerDns, "/api/app/v1/events", page);
    }

    @NonNull
    static HttpUrl competitionUpcomingUrl(@Nullable String providerDns, int competitionId, int page) {
        return upcomingUrl(providerDns, "/api/app/v1/competitions/" + competitionId + "/events", page);
    }

    @NonNull
    private static HttpUrl upcomingUrl(@Nullable String providerDns, @NonNull String path, int page) {
        // A null or unparsable provider address falls back to a fixed default; only its scheme,
        // host and port survive, since path, query and fragment are all replaced below.
        HttpUrl parsed = HttpUrl.parse(providerDns);
        if (parsed == null) {
            parsed = HttpUrl.get("https://app.streamhub.example/api/app/v1/provider-dns");
        }
        return parsed.newBuilder()
                .encodedPath(path)
                .query(null)
                .fragment(null)
                .addQueryParameter("page", Integer.toString(page))
                .addQueryParameter("upcoming", "true")
                .build();
    }

    @NonNull
    static Page parsePage(@NonNull String json) {
        // Gson yields null for empty input, and a missing data key leaves events null; both become
        // a JsonParseException, so callers see a single error type.
        Page page = GSON.fromJson(json, Page.class);
        if (page == null || page.events == null) {
            throw new JsonParseException("Events response is missing its data array");
        }
        return page;
    }
}
