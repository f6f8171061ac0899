package com.belvivan.asyncTask;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.belvivan.Util.helper.JSHelper;
import com.belvivan.interfaces.GetMovieListener;
import com.belvivan.item.movie.ItemMovies;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Loads movies from the JSHelper cache on a shared pool of three threads and reports back on the
 * main thread (the movie twin of GetLive).
 */
public class GetMovies {
    private static final ExecutorService executorService = Executors.newFixedThreadPool(3);

    private final Context context;
    private final String cat_id;
    private final String[] ids;
    private final boolean fromHistory;
    private final GetMovieListener listener;
    private final ArrayList<ItemMovies> itemMovies = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Future<?> futureTask;
    private volatile boolean cancelled = false;

    /**
     * With fromHistory the movies are those of ids (favourites or recents), in the order of ids;
     * otherwise those of the category cat_id ("" means all), in catalogue order (newest added
     * first, as LoadMovies saved them), reversed when the filter asks for oldest first. page is
     * kept for the callers' paging and unused: a category is loaded whole.
     */
    public GetMovies(Context ctx, int page, String cat_id, String[] ids, boolean fromHistory, GetMovieListener listener) {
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
                    Map<String, ItemMovies> byId = new HashMap<>();
                    for (ItemMovies item : jsHelper.getMovies("")) byId.putIfAbsent(item.getStreamID(), item);
                    for (String id : ids) {
                        ItemMovies item = byId.get(id);
                        if (item != null) itemMovies.add(item);
                    }
                } else {
                    itemMovies.addAll(jsHelper.getMovies(cat_id));
                    // The filter's "oldest first" (FilterDialog type 2).
                    if (jsHelper.getIsMovieOrder()) Collections.reverse(itemMovies);
                }
                result = "1";
            } catch (Exception e) {
                Log.e("GetMovies", "Could not load movies", e);
            }
            if (!cancelled && !Thread.currentThread().isInterrupted()) {
                final String finalResult = result;
                mainHandler.post(() -> {
                    if (!cancelled) listener.onEnd(finalResult, itemMovies);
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
