/*
 * Posts a prepared request body to the API address stored in SharedPref, parses the JSON reply
 * with Gson, and hands a status string and an ItemEpg list to the listener. onStart runs on the
 * calling thread before the work is queued, while onEnd runs on the main thread unless cancel came
 * first. All instances share one static pool of two threads.
 */
package com.belvivan.asyncTask;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.belvivan.Util.ApplicationUtil;
import com.belvivan.Util.SharedPref;
import com.belvivan.interfaces.EpgListener;
import com.belvivan.item.live.ItemEpg;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Loads one channel's programmes from the panel (get_simple_data_table) on a background thread and
 * reports on the main thread: "1" with the epg_listings entries, or "0" with an empty list when
 * the request or the reply fails.
 */
public class LoadEpg {
    /**
     * Static, so at most two EPG requests run at once across the app; further ones wait in the
     * pool's queue.
     */
    private static final ExecutorService executorService = Executors.newFixedThreadPool(2);

    private final EpgListener listener;
    private final SharedPref sharedPref;
    private final String requestBody;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled = false;
    private Future<?> futureTask;

    /** requestBody is the form from Helper.getAPIRequestID(...). */
    public LoadEpg(Context context, EpgListener listener, String requestBody) {
        this.listener = listener;
        this.sharedPref = new SharedPref(context);
        this.requestBody = requestBody;
    }

    public void execute() {
        if (cancelled) return;
        // Called directly rather than posted, so it runs on the caller's thread before the request
        // starts.
        listener.onStart();
        futureTask = executorService.submit(() -> {
            String result = "0";
            ArrayList<ItemEpg> list = new ArrayList<>();
            try {
                String json = ApplicationUtil.responsePost(sharedPref.getAPI(), requestBody);
                JsonObject reply = new Gson().fromJson(json, JsonObject.class);
                // A null or empty reply parses to null, and a reply without epg_listings also
                // keeps the result at 0 with an empty list.
                if (reply != null && reply.has("epg_listings")) {
                    list = new Gson().fromJson(reply.get("epg_listings"), new TypeToken<ArrayList<ItemEpg>>() {}.getType());
                    result = "1";
                }
            } catch (RuntimeException e) {
                Log.e("LoadEpg", "Bad EPG reply", e);
            }
            final String finalResult = result;
            final ArrayList<ItemEpg> finalList = list;
            // Checked both here and inside the posted task, since cancel can arrive between the
            // two.
            if (!cancelled) mainHandler.post(() -> {
                if (!cancelled) listener.onEnd(finalResult, finalList);
            });
        });
    }

    public void cancel() {
        cancelled = true;
        mainHandler.removeCallbacksAndMessages(null);
        if (futureTask != null) futureTask.cancel(true);
    }
}
