/*
 * Shows the categories of one integer type in a two-column grid where each can be locked or
 * unlocked, with a search box, lock-all and unlock-all buttons and a count line. onCreateView
 * binds the views, wires the controls and starts loadCategories. loadCategories reads the filtered
 * ids and categories on a background thread; if the database has no categories, or the query
 * fails, it falls back to a GetCategory task. displayCategories then runs on the UI thread and
 * puts a new adapter in mAdapter, behind a leading favourite entry. Search, the lock buttons and
 * updateStatsText all read that shared mAdapter, and each does nothing while it is still null.
 */
package com.belvivan.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvivan.R;
import com.belvivan.activity.ParentalControlActivity;
import com.belvivan.adapter.ParentalControlLiveCatgoriesAdapter;
import com.belvivan.asyncTask.GetCategory;
import com.belvivan.database.AppDatabase;
import com.belvivan.database.CatDatabase;
import com.belvivan.database.Category;
import com.belvivan.database.FilteredId;
import com.belvivan.interfaces.GetCategoryListener;

import java.util.ArrayList;
import java.util.List;

public class ParentalControlCategoriesFragment extends Fragment {

    /**
     * Bundle key for type, so the value survives when the framework re-creates the fragment
     * through the no-arg constructor and restores its arguments.
     */
    private static final String ARG_TYPE = "type";

    /**
     * Compared with Category types and, as a decimal string, with FilteredId types; starts at 1
     * and is forced back to 1 in onCreate when not positive.
     */
    private int type;

    /**
     * Used by the framework on re-creation; onCreate then overwrites the default of 1 from the
     * arguments.
     */
    public ParentalControlCategoriesFragment() {
        this.type = 1;
    }

    /**
     * Also writes type into the arguments, so a re-created instance built through the no-arg
     * constructor gets the same value back.
     */
    public ParentalControlCategoriesFragment(int type) {
        this.type = type;
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        setArguments(args);
    }

    public static ParentalControlCategoriesFragment newInstance(int type) {
        ParentalControlCategoriesFragment fragment = new ParentalControlCategoriesFragment();
        fragment.type = type;
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    private static final String TAG = "ParentalControlCat";

    private RecyclerView myRecyclerView;

    private View emptyContainer;
    private TextView emptyView;
    private TextView tvEmptySubtitle;
    private View loadingContainer;
    private ProgressBar pbLoader;
    private EditText etSearchCategory;
    private ImageView ivClearSearch;
    private TextView tvCategoryStats;
    private View btnLockAll;
    private View btnUnlockAll;
    /**
     * Null until displayCategories first runs; every handler and updateStatsText checks it before
     * use.
     */
    private ParentalControlLiveCatgoriesAdapter mAdapter;
    private Context context;
    private ParentalControlActivity parentalControlActivity;
    private AppDatabase db;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Cached for later use; onCreateView overwrites it with getContext().
        this.context = context;
        // Protect against Activity/Fragment mismatch
        if (context instanceof ParentalControlActivity) {
            // Stays null when the host is not a ParentalControlActivity, and is passed to the
            // adapter as is.
            parentalControlActivity = (ParentalControlActivity) context;
        } else if (getActivity() instanceof ParentalControlActivity) {
            parentalControlActivity = (ParentalControlActivity) getActivity();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The stored argument wins over the field; the field is only the fallback when the key
            // is absent.
            type = getArguments().getInt(ARG_TYPE, type);
        }
        // Guards against non-positive values, e.g. an argument of 0 becomes type 1.
        if (type <= 0) {
            type = 1;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View mView = inflater.inflate(R.layout.fragment_parental_control_categories, container, false);

        myRecyclerView = mView.findViewById(R.id.my_recycler_view);
        emptyContainer = mView.findViewById(R.id.ll_empty_state);
        emptyView = mView.findViewById(R.id.empty_view);
        tvEmptySubtitle = mView.findViewById(R.id.tv_empty_subtitle);
        loadingContainer = mView.findViewById(R.id.ll_loading);
        pbLoader = mView.findViewById(R.id.pb_loader);
        etSearchCategory = mView.findViewById(R.id.et_search_category);
        ivClearSearch = mView.findViewById(R.id.iv_clear_search);
        tvCategoryStats = mView.findViewById(R.id.tv_category_stats);
        btnLockAll = mView.findViewById(R.id.btn_lock_all);
        btnUnlockAll = mView.findViewById(R.id.btn_unlock_all);

        context = getContext();
        if (getActivity() instanceof ParentalControlActivity) {
            parentalControlActivity = (ParentalControlActivity) getActivity();
        }
        db = AppDatabase.getDatabase(context);

        // Get type from args if available
        if (getArguments() != null) {
            // Read again here because onCreateView can run again for the same instance, for
            // example after a back-stack return.
            type = getArguments().getInt(ARG_TYPE, type);
        }

        // Listeners are wired before the load starts, so they are in place when the adapter
        // arrives; each one checks mAdapter for null until then.
        setupControls();
        loadCategories();

        return mView;
    }

    private void setupControls() {
        if (myRecyclerView != null) {
            // Size changes of the items do not resize the RecyclerView itself, which lets it skip
            // layout passes.
            myRecyclerView.setHasFixedSize(true);
            myRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        }

        if (etSearchCategory != null) {
            etSearchCategory.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String query = s != null ? s.toString() : "";
                    if (ivClearSearch != null) {
                        // The clear icon shows only while the query has text.
                        ivClearSearch.setVisibility(query.isEmpty() ? View.GONE : View.VISIBLE);
                    }
                    if (mAdapter != null) {
                        // Passes the empty-state container and subtitle along with the query, and
                        // the counts are recomputed after every filter pass.
                        mAdapter.filter(query, emptyContainer, tvEmptySubtitle);
                        updateStatsText();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {}
            });
        }

        if (ivClearSearch != null) {
            ivClearSearch.setOnClickListener(v -> {
                if (etSearchCategory != null) {
                    // Setting empty text fires onTextChanged, which hides the icon and re-runs the
                    // filter with an empty query.
                    etSearchCategory.setText("");
                }
            });
        }

        if (btnLockAll != null) {
            btnLockAll.setOnClickListener(v -> {
                if (mAdapter != null) {
                    mAdapter.lockAll();
                    // Stats are refreshed after the bulk change so the locked count reflects it.
                    updateStatsText();
                }
            });
        }

        if (btnUnlockAll != null) {
            btnUnlockAll.setOnClickListener(v -> {
                if (mAdapter != null) {
                    mAdapter.unlockAll();
                    updateStatsText();
                }
            });
        }
    }

    /**
     * Public and also called from onResume; it shows the loader and hides both the list and the
     * empty state before the background work starts.
     */
    public void loadCategories() {
        if (loadingContainer != null) loadingContainer.setVisibility(View.VISIBLE);
        if (emptyContainer != null) emptyContainer.setVisibility(View.GONE);
        if (myRecyclerView != null) myRecyclerView.setVisibility(View.GONE);

        new Thread(() -> {
            try {
                Context foundCtx = getContext();
                // Falls back to the application context when the fragment has no context; with
                // neither, the thread returns without loading anything.
                if (foundCtx == null && getActivity() != null) {
                    foundCtx = getActivity().getApplicationContext();
                }
                final Context ctx = foundCtx;
                if (ctx == null) return;

                AppDatabase appDb = AppDatabase.getDatabase(ctx);
                // Filtered ids are looked up by the type as a string, e.g. type 3 queries "3"; a
                // null result becomes an empty list.
                List<FilteredId> parentalList = appDb.filteredIdDao().getFilteredIdsByType(String.valueOf(type));
                ArrayList<FilteredId> pList = parentalList != null ? new ArrayList<>(parentalList) : new ArrayList<>();

                // Fall back to archived categories when none are active
                CatDatabase catDb = CatDatabase.getInstance(ctx);
                List<Category> catList = catDb.categoryDao().getAllCategories(type);
                if (catList == null || catList.isEmpty()) {
                    // Archived rows, queried with the extra argument 1, replace the active list
                    // only when they are non-empty; otherwise catList stays null or empty.
                    List<Category> catListArchived = catDb.categoryDao().getAllCategoriesArchived(type, 1);
                    if (catListArchived != null && !catListArchived.isEmpty()) {
                        catList = catListArchived;
                    }
                }
                Log.d(TAG, "Loaded categories count from CatDatabase: " + (catList != null ? catList.size() : 0) + " for type: " + type);

                if (catList != null && !catList.isEmpty()) {
                    ArrayList<Category> categoryList = new ArrayList<>();
                    // A synthetic favourite entry with id 0 always sits at index 0, so the adapter
                    // gets one more item than the database returned, e.g. 12 rows become 13. This
                    // getString call needs the fragment attached; if it is not, the thrown
                    // exception is handled by the catch block below.
                    categoryList.add(new Category(0, getString(R.string.favourite), type, 0, ""));
                    categoryList.addAll(catList);

                    if (getActivity() != null) {
                        // View changes must happen on the main thread; if the activity is gone,
                        // the result is dropped.
                        getActivity().runOnUiThread(() -> displayCategories(categoryList, pList, ctx, appDb));
                    }
                } else {
                    // Fall back to GetCategory when the database has none
                    fetchWithGetCategoryFallback(ctx, pList, appDb);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error querying database directly", e);
                Context fallbackCtx = getContext();
                if (fallbackCtx != null) {
                    // Retries through GetCategory with an empty filtered-id list; if there is no
                    // context at all, only the empty state is shown.
                    fetchWithGetCategoryFallback(fallbackCtx, new ArrayList<>(), AppDatabase.getDatabase(fallbackCtx));
                } else if (getActivity() != null) {
                    getActivity().runOnUiThread(this::setEmpty);
                }
            }
        }).start();
    }

    /**
     * GetCategory is built and executed on the UI thread; the third constructor argument is passed
     * as true. onStart and onEnd toggle the loader around the fetch.
     */
    private void fetchWithGetCategoryFallback(Context ctx, ArrayList<FilteredId> parentalList, AppDatabase appDb) {
        if (getActivity() == null) return;

        getActivity().runOnUiThread(() -> {
            GetCategory getCategory = new GetCategory(
                    ctx,
                    type,
                    true,
                    new GetCategoryListener() {
                        @Override
                        public void onStart() {
                            if (loadingContainer != null) {
                                loadingContainer.setVisibility(View.VISIBLE);
                            }
                        }

                        @Override
                        public void onEnd(String success, ArrayList<Category> itemCat) {
                            if (loadingContainer != null) {
                                loadingContainer.setVisibility(View.GONE);
                            }
                            // Only the flag "1" together with a non-empty list counts as success;
                            // any other result shows the empty state.
                            if ("1".equals(success) && itemCat != null && !itemCat.isEmpty()) {
                                ArrayList<Category> categoryList = new ArrayList<>();
                                // ctx, not the fragment, which may be detached by now.
                                categoryList.add(new Category(0, ctx.getString(R.string.favourite), type, 0, ""));
                                categoryList.addAll(itemCat);

                                displayCategories(categoryList, parentalList, ctx, appDb);
                            } else {
                                setEmpty();
                            }
                        }
                    }
            );
            getCategory.execute();
        });
    }

    /**
     * Each call builds a new adapter that replaces any earlier one, handing it the list, the
     * filtered ids, the activity, the database and the type.
     */
    private void displayCategories(ArrayList<Category> categoryList, ArrayList<FilteredId> parentalList, Context ctx, AppDatabase appDb) {
        if (loadingContainer != null) {
            loadingContainer.setVisibility(View.GONE);
        }
        // Both callers in this class prepend the favourite entry, so from them the list is never
        // empty; the else branch covers other inputs.
        if (categoryList != null && !categoryList.isEmpty()) {
            if (myRecyclerView != null) myRecyclerView.setVisibility(View.VISIBLE);
            if (emptyContainer != null) emptyContainer.setVisibility(View.GONE);

            mAdapter = new ParentalControlLiveCatgoriesAdapter(
                    categoryList,
                    parentalList,
                    ctx,
                    parentalControlActivity,
                    appDb,
                    type
            );
            if (myRecyclerView != null) {
                myRecyclerView.setAdapter(mAdapter);
            }
            updateStatsText();
        } else {
            setEmpty();
        }
    }

    public void updateStatsText() {
        if (tvCategoryStats != null && mAdapter != null) {
            int total = mAdapter.getTotalCount();
            int locked = mAdapter.getLockedCount();
            // Example: total 13 and locked 4 produce "13 Categories • 4 Locked".
            tvCategoryStats.setText(total + " Categories \u2022 " + locked + " Locked");
        }
    }

    private void setEmpty() {
        if (myRecyclerView != null) myRecyclerView.setVisibility(View.GONE);
        if (loadingContainer != null) loadingContainer.setVisibility(View.GONE);
        if (emptyContainer != null) emptyContainer.setVisibility(View.VISIBLE);
        // Unlike updateStatsText, this shows no locked count, and mAdapter keeps whatever it held
        // before.
        if (tvCategoryStats != null) tvCategoryStats.setText("0 Categories");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refresh the stats, or load the categories if none are shown yet
        if (mAdapter != null && mAdapter.getItemCount() != 0) {
            updateStatsText();
        } else {
            loadCategories();
        }
    }
}
