/*
 * Callbacks for a load that ends with a status and a list of live items.
 */
package com.belvivan.interfaces;

import com.belvivan.item.live.ItemLive;

import java.util.ArrayList;

public interface GetLiveListener {
    void onStart();

    void onEnd(String success, ArrayList<ItemLive> arrayListLive);
}
