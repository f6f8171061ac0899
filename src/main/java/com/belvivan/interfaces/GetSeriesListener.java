/*
 * Callbacks for a series list load: a start callback, then a status and the list at the end.
 */
package com.belvivan.interfaces;

import com.belvivan.item.ItemSeries;

import java.util.ArrayList;

public interface GetSeriesListener {
    void onStart();

    void onEnd(String success, ArrayList<ItemSeries> arrayListSeries);

    /**
     * Partial-result callback with an empty default, so only listeners that want progress override
     * it.
     */
    default void onProgress(ArrayList<ItemSeries> arrayListSeries) {
    }
}
