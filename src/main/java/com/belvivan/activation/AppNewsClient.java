/*
 * Loads the first page of app news from the provider and passes the titles of published banner
 * items to a listener on the main thread. fetchBannerHeadlines builds the request from the
 * provider address. parseBannerHeadlines filters the JSON on OkHttp's callback thread before
 * anything is posted. Failures are only logged: the listener is called on success alone, so
 * callers must cope with never hearing back.
 */
package com.belvivan.activation;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belvivan.Util.ApplicationUtil;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class AppNewsClient {
    public interface HeadlinesListener {
        void onHeadlines(@NonNull List<String> headlines);
    }

    private static final String TAG = "AppNewsClient";
    private static final String NEWS_PATH = "/api/app/v1/news?page=1";
    private static final Gson GSON = new Gson();

    private AppNewsClient() {
    }

    @NonNull
    public static Call fetchBannerHeadlines(@NonNull HeadlinesListener listener) {
        // A null or unparsable provider address falls back to a fixed default.
        HttpUrl base = HttpUrl.parse(ProviderDnsClient.getProviderDnsUrl());
        if (base == null) {
            base = HttpUrl.get("https://app.streamhub.example/api/app/v1/provider-dns");
        }
        // Resolving an absolute path replaces the base's path and query and keeps its scheme, host
        // and port.
        Request request = new Request.Builder()
                .url(base.resolve(NEWS_PATH))
                .header("Accept", "application/json")
                .build();
        Handler handler = new Handler(Looper.getMainLooper());
        Call call = ApplicationUtil.getOkHttpClient().newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(@NonNull Call call, @NonNull IOException e) {
                if (!call.isCanceled()) {
                    Log.w(TAG, "Could not load app news", e);
                }
            }

            @Override
            public void onResponse(@NonNull Call call, @NonNull Response response) {
                try (Response current = response) {
                    ResponseBody body = current.body();
                    // A non-2xx or bodiless response ends here without posting anything to the
                    // listener.
                    if (!current.isSuccessful() || body == null) {
                        Log.w(TAG, "App news returned HTTP " + current.code());
                        return;
                    }
                    List<String> headlines = parseBannerHeadlines(body.string());
                    // Parsing happens before the post, so only the finished list crosses to the
                    // main thread. Cancellation is checked again when the task runs.
                    handler.post(() -> {
                        if (!call.isCanceled()) {
                            listener.onHeadlines(headlines);
                        }
                    });
                } catch (IOException | JsonParseException e) {
                    if (!call.isCanceled()) {
                        Log.w(TAG, "Could not read app news", e);
                    }
                }
            }
        });
        return call;
    }

    @NonNull
    static List<String> parseBannerHeadlines(@Nullable String json) {
        NewsPage page = GSON.fromJson(json, NewsPage.class);
        List<String> headlines = new ArrayList<>();
        // Missing or null data gives an empty list rather than an error; only malformed JSON
        // throws.
        if (page == null || page.data == null) {
            return headlines;
        }
        for (NewsItem item : page.data) {
            // An item is kept only if it is non-null and published, and its display_mode is
            // exactly banner, with case mattering.
            if (item == null || !item.published || !"banner".equals(item.displayMode)) {
                continue;
            }
            // Titles are trimmed and blank ones dropped, so a title made only of spaces adds
            // nothing.
            String title = item.title == null ? "" : item.title.trim();
            if (!title.isEmpty()) {
                headlines.add(title);
            }
        }
        return headlines;
    }

    private static final class NewsPage {
        List<NewsItem> data;
    }

    private static final class NewsItem {
        @SerializedName("display_mode")
        String displayMode;

        String title;
        boolean published;
    }
}
