/*
 * Fetches the provider's category list for a given type from the app API, either blocking the
 * caller or asynchronously with results on the main thread. A lazily created singleton holds the
 * shared OkHttp client and a main-thread handler. Both paths build the same request through
 * categoryRequest and categoriesUrl, then parse it with parseCategoriesJson, which returns the
 * items sorted by sort_order. ProviderCategoryItem is the serializable model Gson fills by
 * matching JSON keys to field names. It adds fallbacks for the name, the icon and the numeric id.
 */
package com.belvivan.activation;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belvivan.Util.ApplicationUtil;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.Serializable;
import java.util.Comparator;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ProviderCategoryClient {

    public interface CategoriesCallback {
        void onSuccess(List<ProviderCategoryItem> categories);
        void onError(String message);
    }

    /**
     * Gson sets fields by name, so the snake_case field names are the JSON keys, and renaming a
     * field breaks its mapping. active and available start true, so a response that omits them
     * leaves them true.
     */
    public static class ProviderCategoryItem implements Serializable {

        private int id;

        private int provider_id;

        private String external_id;

        private String parent_id;

        private String type;

        private String name;

        private String display_name;

        private String slug;

        private String category_icon;

        private String image;

        private String background;

        private int sort_order;

        private boolean active = true;

        private boolean available = true;

        private boolean category_icon_overridden;

        private int items_count;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public int getProvider_id() {
            return provider_id;
        }

        public void setProvider_id(int providerId) {
            this.provider_id = providerId;
        }

        public String getExternal_id() {
            return external_id;
        }

        public void setExternal_id(String externalId) {
            this.external_id = externalId;
        }

        /**
         * Parses the trimmed external_id and falls back to id when it is null, blank or not an
         * int; " 42 " gives 42, while "abc" or a value too large for an int gives id.
         */
        public int getExternalIdInt() {
            try {
                if (external_id == null || external_id.trim().isEmpty()) return id;
                return Integer.parseInt(external_id.trim());
            } catch (Exception ignored) {
                return id;
            }
        }

        public String getParent_id() {
            return parent_id;
        }

        public void setParent_id(String parentId) {
            this.parent_id = parentId;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getDisplay_name() {
            return display_name;
        }

        public void setDisplay_name(String displayName) {
            this.display_name = displayName;
        }

        /**
         * Picks the first non-blank value of display_name, name and title, trimmed; display_name "
         * " with name " Sports " gives "Sports". If all are blank or null the result is an empty
         * string, never null.
         */
        public String getEffectiveName() {
            if (display_name != null && !display_name.trim().isEmpty()) {
                return display_name.trim();
            }

            if (name != null && !name.trim().isEmpty()) {
                return name.trim();
            }

            return title != null ? title.trim() : "";
        }

        public String getSlug() {
            return slug;
        }

        public void setSlug(String slug) {
            this.slug = slug;
        }

        public String getCategory_icon() {
            return category_icon;
        }

        public void setCategory_icon(String categoryIcon) {
            this.category_icon = categoryIcon;
        }

        public String getImage() {
            return image;
        }

        public void setImage(String image) {
            this.image = image;
        }

        /**
         * category_icon wins over image when it is non-blank; both are trimmed, and an empty
         * string means no icon.
         */
        public String getEffectiveIcon() {
            if (category_icon != null && !category_icon.trim().isEmpty()) {
                return category_icon.trim();
            }

            if (image != null && !image.trim().isEmpty()) {
                return image.trim();
            }

            return "";
        }

        public String getBackground() {
            return background;
        }

        public void setBackground(String background) {
            this.background = background;
        }

        public int getSort_order() {
            return sort_order;
        }

        public void setSort_order(int sortOrder) {
            this.sort_order = sortOrder;
        }

        public boolean isActive() {
            return active;
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        public boolean isAvailable() {
            return available;
        }

        public void setAvailable(boolean available) {
            this.available = available;
        }

        public boolean isCategory_icon_overridden() {
            return category_icon_overridden;
        }

        public void setCategory_icon_overridden(boolean categoryIconOverridden) {
            this.category_icon_overridden = categoryIconOverridden;
        }

        public int getItems_count() {
            return items_count;
        }

        public void setItems_count(int itemsCount) {
            this.items_count = itemsCount;
        }

        /**
         * title has no accessors; only getEffectiveName reads it, as the last name fallback.
         */
        private String title;
    }

    private static final class CategoriesResponse {
        private List<ProviderCategoryItem> data;
    }

    private static final String TAG = "ProviderCategoryClient";
    private static final Gson GSON = new Gson();
    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    private static volatile ProviderCategoryClient instance;
    private final OkHttpClient httpClient;
    private final Handler mainHandler;

    private ProviderCategoryClient() {
        this.httpClient = ApplicationUtil.getOkHttpClient();
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * The unsynchronized check skips the lock once the instance exists. The second check, inside
     * the lock, stops two threads that both saw null from each building a client.
     */
    public static ProviderCategoryClient getInstance() {
        if (instance == null) {
            synchronized (ProviderCategoryClient.class) {
                if (instance == null) {
                    instance = new ProviderCategoryClient();
                }
            }
        }
        return instance;
    }

    @NonNull
    static HttpUrl categoriesUrl(@Nullable String providerDns, @Nullable String type) {
        // A null or unparsable provider address falls back to a fixed default; its path, query and
        // fragment are replaced, so only scheme, host and port are kept.
        HttpUrl parsed = HttpUrl.parse(providerDns);
        if (parsed == null) {
            parsed = HttpUrl.get("https://app.streamhub.example/api/app/v1/provider-dns");
        }
        // A null type becomes live, and the type is added as one encoded segment, so a slash
        // inside it adds no path level; type movies gives the path /api/app/v1/categories/movies.
        return parsed.newBuilder()
                .encodedPath("/api/app/v1/categories")
                .addPathSegment(type == null ? "live" : type)
                .query(null)
                .fragment(null)
                .build();
    }

    /**
     * Returns null on any HTTP, network or parse failure instead of throwing.
     */
    @Nullable
    public static List<ProviderCategoryItem> fetchCategoriesSync(String type) {
        return getInstance().executeFetchSync(type);
    }

    /**
     * Blocks the calling thread until the response is read, so it must not run on the main thread.
     */
    public List<ProviderCategoryItem> executeFetchSync(String type) {
        Request syncRequest = categoryRequest(type);

        try (Response response = httpClient.newCall(syncRequest).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                Log.w(TAG, "Provider categories fetch returned HTTP " + response.code());
                return null;
            }
            return parseCategoriesJson(response.body().string());
        } catch (IOException | JsonParseException e) {
            Log.w(TAG, "Could not fetch provider categories", e);
            return null;
        }
    }

    private Request categoryRequest(String type) {
        // Builds a fixed browser-style User-Agent string with the device's Android release and
        // model inserted into it.
        String userAgent = "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE
                + "; " + Build.MODEL + ") AppleWebKit/537.36"
                + " (KHTML, like Gecko) Chrome/156.0.0.0 Mobile Safari/537.36";

        // The no-cache headers ask caches along the way for a fresh list on every call.
        return new Request.Builder()
                .url(categoriesUrl(ProviderDnsClient.getProviderDnsUrl(), type))
                .get()
                .addHeader("Accept", "application/json")
                .addHeader("Cache-Control", "no-cache")
                .addHeader("Pragma", "no-cache")
                .addHeader("User-Agent", userAgent)
                .build();
    }

    public static Call fetchCategories(final String type, final CategoriesCallback callback) {
        return getInstance().executeFetchAsync(type, callback);
    }

    public Call executeFetchAsync(final String type, final CategoriesCallback callback) {
        Request request = categoryRequest(type);

        Call call = httpClient.newCall(request);
        call.enqueue(new Callback() {
            // Network failures and cancellations both go through deliverError, which stays silent
            // for cancelled calls.
            @Override
            public void onFailure(Call call, IOException e) {
                deliverError(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (Response current = response) {
                    ResponseBody body = current.body();
                    if (!current.isSuccessful() || body == null) {
                        throw new IOException("Provider categories request returned HTTP "
                                + current.code());
                    }

                    List<ProviderCategoryItem> items = parseCategoriesJson(body.string());
                    deliver(call, () -> callback.onSuccess(items));
                } catch (IOException | JsonParseException e) {
                    deliverError(call, e);
                }
            }

            // Only the exception message reaches onError, and it may be null; for a bad status it
            // is the HTTP text built above.
            private void deliverError(Call call, Exception exception) {
                if (!call.isCanceled()) {
                    Log.w(TAG, "Could not load provider categories", exception);
                    deliver(call, () -> callback.onError(exception.getMessage()));
                }
            }

            private void deliver(Call call, Runnable action) {
                mainHandler.post(() -> {
                    // A null callback silently drops the result. The cancellation check is
                    // repeated because the call may be cancelled after posting.
                    if (!call.isCanceled() && callback != null) {
                        action.run();
                    }
                });
            }
        });
        return call;
    }

    @NonNull
    static List<ProviderCategoryItem> parseCategoriesJson(@Nullable String json) {
        CategoriesResponse response = GSON.fromJson(json, CategoriesResponse.class);
        // A missing array or any null element rejects the whole response, so callers can rely on
        // every returned item being non-null.
        if (response == null || response.data == null || response.data.contains(null)) {
            throw new JsonParseException("Invalid provider categories data array");
        }

        // Sorts the parsed list in place; List.sort is stable, so items with equal sort_order keep
        // the server's order, and a missing sort_order counts as 0.
        response.data.sort(Comparator.comparingInt(ProviderCategoryItem::getSort_order));
        return response.data;
    }
}
