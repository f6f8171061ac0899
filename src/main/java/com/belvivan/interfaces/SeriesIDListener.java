/*
 * Callbacks for a series detail load. It ends with a status and three parallel results: series
 * info, the season list and the episode list.
 */
package com.belvivan.interfaces;

import com.belvivan.item.series.ItemEpisodes;
import com.belvivan.item.series.ItemInfoSeasons;
import com.belvivan.item.series.ItemSeasons;

import java.util.ArrayList;

public interface SeriesIDListener {
    void onStart();

    void onEnd(String success,
               ArrayList<ItemInfoSeasons> arrayListItemInfo,
               ArrayList<ItemSeasons> arrayListItemSeasons,
               ArrayList<ItemEpisodes> arrayListItemEpisodes);
}
