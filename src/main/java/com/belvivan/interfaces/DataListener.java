/*
 * Callbacks for a load that ends with a status plus three separate lists: live items, series and
 * movies.
 */
package com.belvivan.interfaces;

import com.belvivan.item.ItemSeries;
import com.belvivan.item.live.ItemLive;
import com.belvivan.item.movie.ItemMovies;

import java.util.ArrayList;

public interface DataListener {
    void onStart();

    void onEnd(String success, ArrayList<ItemLive> arrayListLive, ArrayList<ItemSeries> arrayListseries, ArrayList<ItemMovies> arrayListmovies);
}
