/*
 * Loads category lists from the local databases on a shared two-thread pool and reports them to a
 * GetCategoryListener on the main thread. pageType picks the source: 1 reads type-1 categories or
 * their archived variant, 2 reads type-2 categories, 3 reads series categories, and each also
 * loads that type's filtered ids. Categories whose id appears in the filtered set are dropped
 * unless is_parent is true. onStart and onEnd are posted to the main looper, and cancel()
 * suppresses any callback not yet run; onEnd receives "1" on success or "0" if a query threw,
 * along with whatever was collected.
 */
package com.belvivan.asyncTask;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.belvivan.database.AppDatabase;
import com.belvivan.database.Category;
import com.belvivan.database.CategoryDBClient;
import com.belvivan.database.FilteredId;
import com.belvivan.interfaces.GetCategoryListener;
import com.google.android.gms.common.util.ArrayUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class GetCategory {

    private final int pageType;
    private Context ctx;
    /**
     * Boxed flags are unboxed in the worker, so passing null to the longer constructors makes the
     * worker throw and report "0".
     */
    private Boolean is_parent = false;
    private Boolean isarchived = false;
    private final GetCategoryListener listener;
    /**
     * Results are appended here and this same list object is passed to onEnd, so a second execute
     * on one instance adds to the earlier results.
     */
    private final ArrayList<Category> itemCat = new ArrayList<>();

    // Main thread handler for callbacks
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Dedicated executor for category fetching
    private static final ExecutorService executorService =
            Executors.newFixedThreadPool(2);

    /**
     * Set only after submit returns; cancel() uses it to interrupt the worker.
     */
    private Future<?> futureTask;
    /**
     * volatile so a flag set by cancel() is seen by the worker thread and by already posted
     * callbacks.
     */
    private volatile boolean cancelled = false;

    public GetCategory(Context ctx, int pageType, GetCategoryListener listener) {
        this.listener = listener;
        this.pageType = pageType;
        this.ctx = ctx;
        this.is_parent = false;
        this.isarchived = false;
    }

    public GetCategory(Context ctx, int pageType, Boolean is_parent, GetCategoryListener listener) {
        this.listener = listener;
        this.pageType = pageType;
        this.ctx = ctx;
        this.is_parent = is_parent;
        this.isarchived = false;
    }

    public GetCategory(
            Context ctx,
            int pageType,
            Boolean is_parent,
            Boolean isarchived,
            GetCategoryListener listener
    ) {
        this.listener = listener;
        this.pageType = pageType;
        this.ctx = ctx;
        this.is_parent = is_parent;
        this.isarchived = isarchived;
    }

    public void execute() {
        // Once cancelled, an instance never starts again.
        if (cancelled) {
            return;
        }

        // onStart is posted rather than called, so it runs on the main thread whatever thread
        // calls execute.
        mainHandler.post(() -> {
            if (!cancelled) {
                listener.onStart();
            }
        });

        futureTask = executorService.submit(() -> {
            // Stays "1" unless a query throws, which switches it to "0".
            String result = "1";

            try {
                if (cancelled || Thread.currentThread().isInterrupted()) {
                    return;
                }

                List<Category> categories = new ArrayList<>();
                List<FilteredId> filteredIds = new ArrayList<>();

                // Any other pageType leaves both lists empty and reports "1" with no categories.
                if (pageType == 1) {
                    // isarchived only affects pageType 1.
                    if (isarchived) {
                        categories = CategoryDBClient.getInstance(ctx)
                                .getAppDatabase()
                                .categoryDao()
                                .getAllCategoriesArchived(1, 1);
                    } else {
                        categories = CategoryDBClient.getInstance(ctx)
                                .getAppDatabase()
                                .categoryDao()
                                .getAllCategories(1);
                    }

                    filteredIds = AppDatabase.getDatabase(ctx)
                            .filteredIdDao()
                            .getFilteredIdsByType("1");

                } else if (pageType == 2) {
                    categories = CategoryDBClient.getInstance(ctx)
                            .getAppDatabase()
                            .categoryDao()
                            .getAllCategories(2);

                    filteredIds = AppDatabase.getDatabase(ctx)
                            .filteredIdDao()
                            .getFilteredIdsByType("2");

                } else if (pageType == 3) {
                    // Series categories
                    categories = CategoryDBClient.getInstance(ctx)
                            .getAppDatabase()
                            .categoryDao()
                            .getSeriesCategories();

                    filteredIds = AppDatabase.getDatabase(ctx)
                            .filteredIdDao()
                            .getFilteredIdsByType("3");
                }

                // No filtered ids gives a zero-length array, which sends every category through.
                String[] filteredCat = extractIds(filteredIds);

                if (filteredCat.length > 0 && !is_parent) {
                    for (Category category : categories) {
                        // Ids are compared as strings, so id 7 matches "7" but not "07".
                        if (!ArrayUtils.contains(
                                filteredCat,
                                "" + category.getCategory_id()
                        )) {
                            itemCat.add(category);
                        }
                    }
                } else {
                    // Parent listings, or an empty filter set, keep every category.
                    itemCat.addAll(categories);
                }

            } catch (Exception e) {
                e.printStackTrace();
                result = "0";
            }

            // Nothing is posted if cancel() or an interrupt came during the queries.
            if (!cancelled && !Thread.currentThread().isInterrupted()) {
                final String finalResult = result;

                mainHandler.post(() -> {
                    // Checked again on the main thread because cancel() may run between posting
                    // and delivery.
                    if (!cancelled) {
                        listener.onEnd(finalResult, itemCat);
                    }
                });
            }
        });
    }

    public void cancel() {
        cancelled = true;
        // The handler belongs to this instance, so this removes only its own pending onStart or
        // onEnd.
        mainHandler.removeCallbacksAndMessages(null);

        if (futureTask != null && !futureTask.isDone()) {
            // Passing true interrupts the worker; the flag checks then stop any result from being
            // delivered.
            futureTask.cancel(true);
        }
    }

    /**
     * Maps each FilteredId to its getIdFiltered value in list order; null or empty input gives a
     * zero-length array.
     */
    public static String[] extractIds(List<FilteredId> filteredIds) {
        if (filteredIds == null || filteredIds.isEmpty()) {
            return new String[0];
        }

        String[] ids = new String[filteredIds.size()];

        for (int i = 0; i < filteredIds.size(); i++) {
            ids[i] = filteredIds.get(i).getIdFiltered();
        }

        return ids;
    }
}
