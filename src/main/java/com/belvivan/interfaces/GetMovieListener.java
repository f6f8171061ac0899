/*
 * Callbacks for a movie list load: a start callback, then a status and the list at the end.
 */
package com.belvivan.interfaces;

import com.belvivan.item.movie.ItemMovies;

import java.util.ArrayList;

public interface GetMovieListener {
    void onStart();

    void onEnd(String success, ArrayList<ItemMovies> arrayListMovies);

    /**
     * Partial-result callback with an empty default, so only listeners that want progress override
     * it.
     */
    default void onProgress(ArrayList<ItemMovies> arrayListMovies) {
    }
}
