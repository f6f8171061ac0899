/*
 * Builds a get_vod_info request through Helper with the stored user name and password, posts it to
 * the SharedPref API address, and splits the JSON reply into its info and movie_data objects.
 * onStart and onEnd are both posted to the main thread, so onStart is delivered first. cancel only
 * drops callbacks not yet delivered; the request itself runs to its end.
 */
package com.belvivan.asyncTask;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.belvivan.Util.ApplicationUtil;
import com.belvivan.Util.SharedPref;
import com.belvivan.Util.helper.Helper;
import com.belvivan.interfaces.MovieIDListener;
import com.belvivan.item.movie.ItemInfoMovies;
import com.belvivan.item.movie.ItemMoviesData;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches one movie's details from the panel (get_vod_info&vod_id=ID) on a background thread and
 * reports "info" and "movie_data" on the main thread. An unknown movie (the panel answers empty
 * arrays) gives "1" with empty lists; a failed request or an unreadable reply gives "0".
 */
public class LoadMovieID {
    /**
     * A cached pool creates threads as needed, so loads started together are not queued behind
     * each other.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private final Context ctx;
    private final String vodId;
    private final MovieIDListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled = false;

    public LoadMovieID(Context ctx, String vodId, MovieIDListener listener) {
        this.ctx = ctx.getApplicationContext();
        this.vodId = vodId;
        this.listener = listener;
    }

    public void execute() {
        mainHandler.post(() -> {
            if (!cancelled) listener.onStart();
        });
        executor.execute(() -> {
            String success = "0";
            ArrayList<ItemInfoMovies> infos = new ArrayList<>();
            ArrayList<ItemMoviesData> data = new ArrayList<>();
            try {
                SharedPref sharedPref = new SharedPref(ctx);
                String json = ApplicationUtil.responsePost(sharedPref.getAPI(), new Helper(ctx).getAPIRequestID("get_vod_info",
                        "vod_id", vodId, sharedPref.getUserName(), sharedPref.getPassword()));
                // A null reply skips parsing, and the result stays 0.
                if (json != null) {
                    // A reply that is not a JSON object throws here, so for example "[]" ends in
                    // the catch with 0.
                    JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
                    Gson gson = new Gson();
                    JsonElement info = obj.get("info"), movie = obj.get("movie_data");
                    // Each part is added only when it is an object; the empty arrays sent for an
                    // unknown movie are skipped, which leaves that list empty while success still
                    // becomes 1.
                    if (info != null && info.isJsonObject()) infos.add(gson.fromJson(info, ItemInfoMovies.class));
                    if (movie != null && movie.isJsonObject()) data.add(gson.fromJson(movie, ItemMoviesData.class));
                    success = "1";
                }
            } catch (Exception e) {
                Log.e("LoadMovieID", "get_vod_info " + vodId, e);
            }
            final String result = success;
            mainHandler.post(() -> {
                if (!cancelled) listener.onEnd(result, infos, data);
            });
        });
    }

    public void cancel() {
        cancelled = true;
        mainHandler.removeCallbacksAndMessages(null);
    }
}
