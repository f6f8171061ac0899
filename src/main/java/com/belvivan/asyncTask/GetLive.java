package com.belvivan.asyncTask;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.belvivan.Util.helper.JSHelper;
import com.belvivan.interfaces.GetLiveListener;
import com.belvivan.item.live.ItemLive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Loads live items on a shared pool of three threads and reports back on the main thread.
 */
public class GetLive {
    // A static ExecutorService is created here to be shared by all instances of this class.
    private static final ExecutorService executorService = Executors.newFixedThreadPool(3);

    private final Context context;
    private final String cat_id;
    private final int page;
    private final int archived;
    private final int itemsPerPage = 100;
    private Future<?> futureTask;
    final private GetLiveListener listener;
    final private ArrayList<ItemLive> itemLives = new ArrayList<>();
    private String[] list = new String[]{};
    private String[] recent = new String[]{};

    // A Handler for posting results back to the main thread.
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // A volatile flag to ensure visibility across threads.
    private volatile boolean cancelled = false;


    public GetLive(Context ctx, int page, String cat_id, int archived, GetLiveListener listener) {
        this.listener = listener;
        this.cat_id = cat_id;
        this.page = page;
        // The application context keeps an Activity from being held while the background work
        // runs.
        this.context = ctx.getApplicationContext(); // Use application context.
        this.archived = archived;
    }

    public GetLive(Context ctx, int page, String cat_id, GetLiveListener listener) {
        this(ctx, page, cat_id, 0, listener);
    }

    /**
     * The other arrays stay empty and archived stays 0.
     */
    public GetLive(Context ctx, int page, String cat_id, String[] list, GetLiveListener listener) {
        this(ctx, page, cat_id, listener);
        this.list = list;
    }

    public GetLive(Context ctx, int page, String cat_id, String[] list, String[] recent, GetLiveListener listener) {
        this(ctx, page, cat_id, list, listener);
        this.recent = recent;
    }

    /**
     * Executes the task on a background thread.
     */
    public void execute() {
        // Return if the task has already been cancelled before it even starts.
        if (cancelled) {
            return;
        }

        // Post the onStart callback to the main thread.
        mainHandler.post(() -> {
            if (!cancelled) {
                listener.onStart();
            }
        });

        // Submit the background work to the executor service.
        futureTask = executorService.submit(() -> {
            // Stays "0" if any step throws; onEnd is still posted with "0" and whatever items were
            // added before the failure.
            String result = "0";
            try {
                // Check for cancellation before starting heavy work.
                if (cancelled || Thread.currentThread().isInterrupted()) {
                    return;
                }

                JSHelper jsHelper = new JSHelper(context);
                // "0" loads favourites from list, "-1" loads recents from recent, and any other
                // value is treated as a category id. A list is loaded whole as page 1, so a later
                // page is empty and ends the caller's paging.
                if (page > 1) {
                } else if (cat_id.equals("0")) {
                    itemLives.addAll(jsHelper.getLiveFav(list));
                } else if (cat_id.equals("-1")) {
                    itemLives.addAll(jsHelper.getLiveRecent(recent));
                } else {
                    itemLives.addAll(jsHelper.getLive(cat_id, false, archived));
                    // A null answer counts as false, so the order is then kept as loaded.
                    if (Boolean.TRUE.equals(jsHelper.getIsLiveOrder())) {
                        Collections.reverse(itemLives);
                    }
                }
                // Set only after loading finishes, so "1" means the list is complete.
                result = "1";
            } catch (Exception e) {
                Log.d("livelist", e + " aaaaaaaa");
                e.printStackTrace();
            }

            // Check for cancellation again before posting results back to the main thread.
            if (!cancelled && !Thread.currentThread().isInterrupted()) {
                final String finalResult = result; // effectively final for lambda
                mainHandler.post(() -> {
                    // Checked again because cancel can run after the post is queued but before it
                    // executes.
                    if (!cancelled) {
                        listener.onEnd(finalResult, itemLives);
                    }
                });
            }
        });
    }

    /**
     * Cancels the background task.
     */
    public void cancel() {
        cancelled = true;
        // A null token drops every pending onStart and onEnd post for this instance, so neither
        // arrives after cancel.
        mainHandler.removeCallbacksAndMessages(null); // Clean up handler callbacks.
        if (futureTask != null && !futureTask.isDone()) {
            futureTask.cancel(true); // Interrupts the task if it's running.
            Log.d("GetLive", "Task canceled");
        }
    }
}
