/*
 * Callbacks for a movie detail load that ends with a status, a list of movie info entries and a
 * list of movie data entries.
 */
package com.belvivan.interfaces;

import com.belvivan.item.movie.ItemInfoMovies;
import com.belvivan.item.movie.ItemMoviesData;

import java.util.ArrayList;

public interface MovieIDListener {
    void onStart();

    void onEnd(String success, ArrayList<ItemInfoMovies> arrayListMoviesInfo, ArrayList<ItemMoviesData> arrayListMoviesData);
}
