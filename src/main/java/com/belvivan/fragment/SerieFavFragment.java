/*
 * Shows a five-column grid of series that are either favourites or recently viewed entries, chosen
 * by the section number given to newInstance. The matching database list is observed for the life
 * of the view. Each emission is turned into an array of ids and starts a GetSeries load, whose
 * callbacks refill the items list shared with the adapter. A generation counter lets only the
 * newest load change the UI, and onDestroyView bumps that counter and cancels the running task.
 */
package com.belvivan.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvivan.R;
import com.belvivan.activity.DetailsSeriesActivity;
import com.belvivan.activity.FavoriteActivity;
import com.belvivan.adapter.AdapterSeries;
import com.belvivan.asyncTask.GetSeries;
import com.belvivan.database.AppDatabase;
import com.belvivan.database.Favorite;
import com.belvivan.database.Recent;
import com.belvivan.interfaces.GetSeriesListener;
import com.belvivan.item.ItemSeries;

import java.util.ArrayList;

public class SerieFavFragment extends Fragment {

    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * The adapter holds this list by reference, so it is only changed in place with clear and
     * addAll, never replaced.
     */
    private final ArrayList<ItemSeries> items = new ArrayList<>();
    private GetSeries loadTask;
    /**
     * Raised by every loadItems call and by onDestroyView. A callback acts only while its captured
     * value still equals this field: once load 2 sets it to 2, a late callback from load 1 is
     * ignored.
     */
    private int loadGeneration;

    public static SerieFavFragment newInstance(int sectionNumber) {
        SerieFavFragment fragment = new SerieFavFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Section 0 selects favourites; any other number, or missing arguments, selects recents.
     */
    private boolean isFavoriteMode() {
        Bundle args = getArguments();
        return args != null && args.getInt(ARG_SECTION_NUMBER) == 0;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_live, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // The fragment can outlive its view, so items from an earlier view are dropped before the
        // new adapter is built.
        items.clear();

        RecyclerView recyclerView = v.findViewById(R.id.rv);
        recyclerView.setLayoutManager(new GridLayoutManager(requireContext(), 5));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);

        AdapterSeries adapterSeries = new AdapterSeries(items, (series, pos, itemView) -> {
            Intent intent = new Intent(requireContext(), DetailsSeriesActivity.class);
            intent.putExtra("series_id", series.getSeriesID());
            intent.putExtra("series_name", series.getName());
            intent.putExtra("series_rating", series.getRating());
            intent.putExtra("series_cover", series.getCover());
            startActivity(intent);
        });
        // The list starts empty and fills asynchronously, so restoring saved scroll state waits
        // until the adapter has items.
        adapterSeries.setStateRestorationPolicy(RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY);
        recyclerView.setAdapter(adapterSeries);

        ((TextView) v.findViewById(R.id.tv_empty_msg)).setText(R.string.err_no_data_found);

        FragmentActivity activity = requireActivity();
        AppDatabase db = AppDatabase.getDatabase(activity);
        if (isFavoriteMode()) {
            // Observing with the view lifecycle owner ends delivery when the view is destroyed.
            // Each change to the favourites triggers a full reload of the grid.
            db.favoriteDao().observeAllFavorites().observe(getViewLifecycleOwner(), favorites ->
                    loadItems(activity, v, adapterSeries,
                            favorites.stream().map(Favorite::getIdObject).toArray(String[]::new)));
        } else {
            db.recentDao().observeRecents("serie").observe(getViewLifecycleOwner(), recents ->
                    loadItems(activity, v, adapterSeries,
                            recents.stream().map(Recent::getIdObject).toArray(String[]::new)));
        }
    }

    private void loadItems(FragmentActivity activity, View v, AdapterSeries adapterSeries, String[] ids) {
        int generation = ++loadGeneration;
        // A newer id list supersedes any load still running.
        if (loadTask != null) {
            loadTask.cancel();
        }

        View rv = v.findViewById(R.id.rv);
        View pb = v.findViewById(R.id.pb);
        View fl_empty = v.findViewById(R.id.fl_empty);

        // Favourites load with category "0" and recents with "-1".
        String catId = isFavoriteMode() ? "0" : "-1";
        loadTask = new GetSeries(activity, 1, catId, ids, true, new GetSeriesListener() {
            @Override
            public void onStart() {
                // The spinner appears only for the current load into an empty grid, so a refresh
                // over existing items keeps them visible.
                if (generation == loadGeneration && items.isEmpty()) {
                    pb.setVisibility(View.VISIBLE);
                    fl_empty.setVisibility(View.GONE);
                }
            }

            @Override
            public void onEnd(String success, ArrayList<ItemSeries> arrayList) {
                // Superseded or post-destroy callbacks stop here, before touching views of a
                // layout that may be gone.
                if (generation != loadGeneration) {
                    return;
                }
                items.clear();
                // Any status other than "1" leaves items empty, which the lines below show as the
                // empty message.
                if ("1".equals(success)) {
                    items.addAll(arrayList);
                }
                adapterSeries.notifyDataSetChanged();

                pb.setVisibility(View.GONE);
                rv.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
                fl_empty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);

                // The series count is reported as section 2 only when the host is
                // FavoriteActivity.
                if (activity instanceof FavoriteActivity) {
                    ((FavoriteActivity) activity).setSectionCount(2, items.size());
                }
            }
        });
        loadTask.execute();
    }

    @Override
    public void onDestroyView() {
        // Bumping the generation makes any callback of the cancelled task that still arrives fail
        // its generation check.
        loadGeneration++;
        if (loadTask != null) {
            loadTask.cancel();
            loadTask = null;
        }
        super.onDestroyView();
    }
}
