/*
 * Shows live channels in a five-column grid: favorites for section 0 or when no arguments are
 * given, and recently watched live items otherwise. The Room table is watched through LiveData
 * tied to the view lifecycle, and each emission's ids are turned into full ItemLive records by a
 * GetLive task. A generation counter throws away results from loads that were replaced or whose
 * view was destroyed, so only the newest load fills the list the adapter shows. Tapping a channel
 * copies that list into Callback statics and opens PlayerLiveActivity.
 */
package com.belvivan.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belvivan.R;
import com.belvivan.activity.FavoriteActivity;
import com.belvivan.activity.PlayerLiveActivity;
import com.belvivan.adapter.AdapterLiveTV;
import com.belvivan.asyncTask.GetLive;
import com.belvivan.callback.Callback;
import com.belvivan.database.AppDatabase;
import com.belvivan.database.Favorite;
import com.belvivan.database.Recent;
import com.belvivan.interfaces.GetLiveListener;
import com.belvivan.item.live.ItemLive;

import java.util.ArrayList;

public class FavliveFragment extends Fragment {

    private static final String ARG_SECTION_NUMBER = "section_number";

    /**
     * The adapter holds this exact list, so it is changed in place with clear and addAll and never
     * replaced.
     */
    private final ArrayList<ItemLive> items = new ArrayList<>();
    /**
     * Goes up on every load and in onDestroyView; each listener compares it with the value it
     * captured.
     */
    private int loadGeneration;
    private GetLive loadTask;

    public static FavliveFragment newInstance(int sectionNumber) {
        FavliveFragment fragment = new FavliveFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    private boolean isFavoriteMode() {
        Bundle args = getArguments();
        // Missing arguments fall back to favorites mode.
        return args == null || args.getInt(ARG_SECTION_NUMBER) == 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_live, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The fragment instance can outlive its view, for example on the back stack, so items left
        // from the old view are dropped.
        items.clear();
        RecyclerView rvLive = view.findViewById(R.id.rv);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(requireContext(), 5);
        rvLive.setLayoutManager(gridLayoutManager);
        rvLive.setItemAnimator(new DefaultItemAnimator());
        rvLive.setHasFixedSize(true);

        AdapterLiveTV adapterLive = new AdapterLiveTV(
                requireContext(),
                items,
                rvLive.getLayoutManager(),
                (live, posPlay) -> {
                    Intent intent = new Intent(requireContext(), PlayerLiveActivity.class);
                    Callback.playPosLive = posPlay;
                    // "0" for favorites and "-1" for recents, the same catId that loadItems passes
                    // to GetLive.
                    intent.putExtra("cat_id", isFavoriteMode() ? "0" : "-1");
                    // Replaces the shared list so that posPlay points into the same order the grid
                    // shows.
                    Callback.arrayListLive.clear();
                    Callback.arrayListLive.addAll(items);
                    startActivity(intent);
                });
        // Holds back scroll restoration until items have loaded.
        adapterLive.setStateRestorationPolicy(RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY);
        rvLive.setAdapter(adapterLive);

        TextView tvEmptyMsg = view.findViewById(R.id.tv_empty_msg);
        tvEmptyMsg.setText(R.string.err_no_data_found);

        FragmentActivity activity = requireActivity();
        AppDatabase database = AppDatabase.getDatabase(activity);
        if (isFavoriteMode()) {
            // Using the view lifecycle owner removes the observer in onDestroyView, so a recreated
            // view does not add a duplicate.
            database.favoriteDao().observeAllFavorites().observe(getViewLifecycleOwner(),
                    favorites -> loadItems(activity, view, adapterLive,
                            favorites.stream().map(Favorite::getIdObject).toArray(String[]::new)));
        } else {
            database.recentDao().observeRecents("live").observe(getViewLifecycleOwner(),
                    recents -> loadItems(activity, view, adapterLive,
                            recents.stream().map(Recent::getIdObject).toArray(String[]::new)));
        }
    }

    private void loadItems(FragmentActivity activity, View view, AdapterLiveTV adapterLive, String[] ids) {
        // For example, two quick emissions get generations 1 and 2; when the first task's onEnd
        // sees 1 != 2 it returns without changing anything.
        int generation = ++loadGeneration;
        if (loadTask != null) {
            loadTask.cancel();
        }
        boolean favoriteMode = isFavoriteMode();
        String catId = favoriteMode ? "0" : "-1";
        // GetLive gets the ids in whichever array matches the mode and an empty array for the
        // other.
        String[] favoriteIds = favoriteMode ? ids : new String[0];
        String[] recentIds = favoriteMode ? new String[0] : ids;
        View rvLive = view.findViewById(R.id.rv);
        View pb = view.findViewById(R.id.pb);
        View flEmpty = view.findViewById(R.id.fl_empty);
        loadTask = new GetLive(activity, 1, catId, favoriteIds, recentIds, new GetLiveListener() {
            @Override
            public void onStart() {
                // The spinner shows only when nothing is displayed yet; later reloads keep the old
                // grid visible until results arrive.
                if (generation == loadGeneration && items.isEmpty()) {
                    pb.setVisibility(View.VISIBLE);
                    flEmpty.setVisibility(View.GONE);
                }
            }

            @Override
            public void onEnd(String success, ArrayList<ItemLive> liveArray) {
                if (generation != loadGeneration) {
                    return;
                }
                items.clear();
                // Any success value other than "1" leaves the list empty, which shows the empty
                // message.
                if ("1".equals(success)) {
                    items.addAll(liveArray);
                }
                adapterLive.notifyDataSetChanged();
                pb.setVisibility(View.GONE);
                rvLive.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
                flEmpty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                // Reports the count for section index 0 whichever mode is active.
                if (activity instanceof FavoriteActivity) {
                    ((FavoriteActivity) activity).setSectionCount(0, items.size());
                }
            }
        });
        loadTask.execute();
    }

    @Override
    public void onDestroyView() {
        // Bumping the generation makes any callback still in flight return early instead of
        // touching the destroyed views.
        loadGeneration++;
        if (loadTask != null) {
            loadTask.cancel();
            loadTask = null;
        }
        super.onDestroyView();
    }
}
