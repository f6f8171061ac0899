/*
 * Requests get_series_info for one id through Helper with the stored credentials, posts it to the
 * SharedPref API address, and parses the reply into three lists: info, seasons and a flat episode
 * list. onStart and onEnd are both posted to the main thread in that order. cancel only stops
 * callbacks not yet delivered, and the request finishes either way. The lists are built on the
 * worker thread and handed over whole in the final post.
 */
package com.belvivan.asyncTask;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.belvivan.Util.ApplicationUtil;
import com.belvivan.Util.SharedPref;
import com.belvivan.Util.helper.Helper;
import com.belvivan.interfaces.SeriesIDListener;
import com.belvivan.item.series.ItemEpisodes;
import com.belvivan.item.series.ItemInfoSeasons;
import com.belvivan.item.series.ItemSeasons;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fetches one series from the panel (get_series_info&series_id=ID) on a background thread and
 * reports its info, seasons and episodes on the main thread. The episodes of every season come in
 * one list, season by season as the panel sends them; each episode carries its season. An unknown
 * series gives "1" with empty lists; a failed request or an unreadable reply gives "0".
 */
public class LoadSeriesID {
    /**
     * With a cached pool each load gets a thread at once instead of waiting in a queue.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private final Context ctx;
    private final String seriesId;
    private final SeriesIDListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled = false;

    public LoadSeriesID(Context ctx, String seriesId, SeriesIDListener listener) {
        this.ctx = ctx.getApplicationContext();
        this.seriesId = seriesId;
        this.listener = listener;
    }

    public void execute() {
        mainHandler.post(() -> {
            if (!cancelled) listener.onStart();
        });
        executor.execute(() -> {
            String success = "0";
            ArrayList<ItemInfoSeasons> infos = new ArrayList<>();
            ArrayList<ItemSeasons> seasons = new ArrayList<>();
            ArrayList<ItemEpisodes> episodes = new ArrayList<>();
            try {
                SharedPref sharedPref = new SharedPref(ctx);
                String json = ApplicationUtil.responsePost(sharedPref.getAPI(), new Helper(ctx).getAPIRequestID("get_series_info",
                        "series_id", seriesId, sharedPref.getUserName(), sharedPref.getPassword()));
                if (json != null) {
                    // A reply that is not a JSON object throws here and ends with 0.
                    JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
                    Gson gson = new Gson();
                    JsonElement info = obj.get("info"), seasonList = obj.get("seasons"), episodeMap = obj.get("episodes");
                    if (info != null && info.isJsonObject()) infos.add(gson.fromJson(info, ItemInfoSeasons.class));
                    if (seasonList != null && seasonList.isJsonArray()) {
                        // Each element of the seasons array becomes an ItemSeasons, kept in array
                        // order.
                        for (JsonElement e : seasonList.getAsJsonArray()) seasons.add(gson.fromJson(e, ItemSeasons.class));
                    }
                    if (episodeMap != null && episodeMap.isJsonObject()) {
                        // The episodes object is keyed by season, and JsonObject iterates its
                        // entries in insertion order. A season whose value is not an array throws,
                        // and then the whole load reports 0.
                        for (Map.Entry<String, JsonElement> season : episodeMap.getAsJsonObject().entrySet()) {
                            for (JsonElement e : season.getValue().getAsJsonArray()) episodes.add(gson.fromJson(e, ItemEpisodes.class));
                        }
                    }
                    // Reached even when info, seasons or episodes were absent or of another type,
                    // so a 1 can come with any of the lists empty.
                    success = "1";
                }
            } catch (Exception e) {
                Log.e("LoadSeriesID", "get_series_info " + seriesId, e);
            }
            final String result = success;
            mainHandler.post(() -> {
                if (!cancelled) listener.onEnd(result, infos, seasons, episodes);
            });
        });
    }

    public void cancel() {
        cancelled = true;
        mainHandler.removeCallbacksAndMessages(null);
    }
}
