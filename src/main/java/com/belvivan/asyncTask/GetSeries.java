package com.belvivan.asyncTask;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.belvivan.Util.helper.JSHelper;
import com.belvivan.interfaces.GetSeriesListener;
import com.belvivan.item.ItemSeries;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Loads series from the JSHelper cache on a shared pool of three threads and reports back on the
 * main thread (the series twin of GetLive).
 */
public class GetSeries {
    private static final ExecutorService executorService = Executors.newFixedThreadPool(3);

    private final Context context;
    private final String cat_id;
    private final String[] ids;
    private final boolean fromHistory;
    private final GetSeriesListener listener;
    private final ArrayList<ItemSeries> itemSeries = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Future<?> futureTask;
    private volatile boolean cancelled = false;

    /**
     * With fromHistory the series are those of ids (favourites or recents), in the order of ids;
     * otherwise those of the category cat_id ("" means all), in catalogue order (last modified
     * first, as LoadSeries saved them). page is kept for the callers' paging and unused: a
     * category is loaded whole.
     */
    public GetSeries(Context ctx, int page, String cat_id, String[] ids, boolean fromHistory, GetSeriesListener listener) {
        this.context = ctx.getApplicationContext();
        this.cat_id = cat_id;
        this.ids = ids == null ? new String[0] : ids;
        this.fromHistory = fromHistory;
        this.listener = listener;
    }

    public void execute() {
        if (cancelled) return;
        mainHandler.post(() -> {
            if (!cancelled) listener.onStart();
        });
        futureTask = executorService.submit(() -> {
            String result = "0";
            try {
                if (cancelled || Thread.currentThread().isInterrupted()) return;
                JSHelper jsHelper = new JSHelper(context);
                if (fromHistory) {
                    Map<String, ItemSeries> byId = new HashMap<>();
                    for (ItemSeries item : jsHelper.getSeries("")) byId.putIfAbsent(item.getSeriesID(), item);
                    for (String id : ids) {
                        ItemSeries item = byId.get(id);
                        if (item != null) itemSeries.add(item);
                    }
                } else {
                    itemSeries.addAll(jsHelper.getSeries(cat_id));
                }
                result = "1";
            } catch (Exception e) {
                Log.e("GetSeries", "Could not load series", e);
            }
            if (!cancelled && !Thread.currentThread().isInterrupted()) {
                final String finalResult = result;
                mainHandler.post(() -> {
                    if (!cancelled) listener.onEnd(finalResult, itemSeries);
                });
            }
        });
    }

    public void cancel() {
        cancelled = true;
        mainHandler.removeCallbacksAndMessages(null);
        if (futureTask != null && !futureTask.isDone()) futureTask.cancel(true);
    }
}
