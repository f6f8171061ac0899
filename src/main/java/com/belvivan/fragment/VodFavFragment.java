/*
 * Shows a five-column grid of movies that are either favourites or recently viewed entries, chosen
 * by the section number given to newInstance. The matching database list is observed for the life
 * of the view. Each emission becomes an id array and starts a GetMovies load, whose callbacks
 * refill the items list shared with the adapter. A generation counter keeps stale loads off the
 * UI. Item clicks open the detail screen after a short delay, and onDestroyView cancels both
 * pending launches and the running load.
 */
package com.belvivan.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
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
import com.belvivan.activity.DetailsMovieActivity;
import com.belvivan.activity.FavoriteActivity;
import com.belvivan.adapter.AdapterMovie;
import com.belvivan.asyncTask.GetMovies;
import com.belvivan.database.AppDatabase;
import com.belvivan.database.Favorite;
import com.belvivan.database.Recent;
import com.belvivan.interfaces.GetMovieListener;
import com.belvivan.item.movie.ItemMovies;

import java.util.ArrayList;

public class VodFavFragment extends Fragment {

    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * The adapter holds this list by reference, so it is only changed in place with clear and
     * addAll.
     */
    private final ArrayList<ItemMovies> items = new ArrayList<>();
    /**
     * Runs delayed detail launches on the main thread; its queue is emptied in onDestroyView.
     */
    private final Handler launchHandler = new Handler(Looper.getMainLooper());
    private GetMovies loadTask;
    /**
     * Raised by every loadItems call and by onDestroyView. A callback whose captured value no
     * longer matches, such as load 1 after load 2 has started, does nothing.
     */
    private int loadGeneration;

    public static VodFavFragment newInstance(int sectionNumber) {
        VodFavFragment fragment = new VodFavFragment();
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

        // Each click posts the launch 200 ms later instead of starting the activity at once.
        AdapterMovie adapterMovie = new AdapterMovie(items, (movie, pos, itemView) -> launchHandler.postDelayed(() -> {
            // A launch queued for an older or destroyed view is dropped, so requireContext and
            // startActivity only run while the view that took the click is current.
            if (getView() != v) {
                return;
            }
            Intent intent = new Intent(requireContext(), DetailsMovieActivity.class);
            intent.putExtra("stream_id", movie.getStreamID());
            intent.putExtra("stream_name", movie.getName());
            intent.putExtra("tmdb", movie.getTmdb_id());
            intent.putExtra("stream_icon", movie.getStreamIcon());
            intent.putExtra("stream_rating", movie.getRating());
            intent.putExtra("container_extension", movie.getContainer_extension());
            startActivity(intent);
        }, 200));
        // The list fills asynchronously, so restoring saved scroll state waits until the adapter
        // has items.
        adapterMovie.setStateRestorationPolicy(RecyclerView.Adapter.StateRestorationPolicy.PREVENT_WHEN_EMPTY);
        recyclerView.setAdapter(adapterMovie);

        ((TextView) v.findViewById(R.id.tv_empty_msg)).setText(R.string.err_no_data_found);

        FragmentActivity activity = requireActivity();
        AppDatabase db = AppDatabase.getDatabase(activity);
        if (isFavoriteMode()) {
            // Observing with the view lifecycle owner ends delivery when the view is destroyed.
            // Each change reloads the whole grid.
            db.favoriteDao().observeAllFavorites().observe(getViewLifecycleOwner(), favorites ->
                    loadItems(activity, v, adapterMovie,
                            favorites.stream().map(Favorite::getIdObject).toArray(String[]::new)));
        } else {
            db.recentDao().observeRecents("movie").observe(getViewLifecycleOwner(), recents ->
                    loadItems(activity, v, adapterMovie,
                            recents.stream().map(Recent::getIdObject).toArray(String[]::new)));
        }
    }

    private void loadItems(FragmentActivity activity, View v, AdapterMovie adapterMovie, String[] ids) {
        int generation = ++loadGeneration;
        // A newer id list supersedes any load still running.
        if (loadTask != null) {
            loadTask.cancel();
        }

        View rv = v.findViewById(R.id.rv);
        View pb = v.findViewById(R.id.pb);
        View fl_empty = v.findViewById(R.id.fl_empty);

        // Category "0" is used in both favourites and recents mode.
        loadTask = new GetMovies(activity, 1, "0", ids, true, new GetMovieListener() {
            @Override
            public void onStart() {
                // The spinner appears only for the current load into an empty grid, so a refresh
                // keeps existing items visible.
                if (generation == loadGeneration && items.isEmpty()) {
                    pb.setVisibility(View.VISIBLE);
                    fl_empty.setVisibility(View.GONE);
                }
            }

            @Override
            public void onEnd(String success, ArrayList<ItemMovies> arrayList) {
                // Superseded or post-destroy callbacks stop here, before touching views that may
                // be gone.
                if (generation != loadGeneration) {
                    return;
                }
                items.clear();
                // Any status other than "1" leaves items empty, which shows the empty message.
                if ("1".equals(success)) {
                    items.addAll(arrayList);
                }
                adapterMovie.notifyDataSetChanged();

                pb.setVisibility(View.GONE);
                rv.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
                fl_empty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);

                // The movie count is reported as section 1 only when the host is FavoriteActivity.
                if (activity instanceof FavoriteActivity) {
                    ((FavoriteActivity) activity).setSectionCount(1, items.size());
                }
            }
        });
        loadTask.execute();
    }

    @Override
    public void onDestroyView() {
        // Makes any callback of the cancelled task that still arrives fail its generation check.
        loadGeneration++;
        if (loadTask != null) {
            loadTask.cancel();
            loadTask = null;
        }
        // Drops click launches still waiting in their 200 ms delay.
        launchHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }
}
