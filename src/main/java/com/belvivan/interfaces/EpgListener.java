/*
 * Callbacks for a load that ends with a status and a list of EPG items.
 */
package com.belvivan.interfaces;

import com.belvivan.item.live.ItemEpg;

import java.util.ArrayList;

public interface EpgListener {
    void onStart();

    void onEnd(String success, ArrayList<ItemEpg> arrayList);

}
