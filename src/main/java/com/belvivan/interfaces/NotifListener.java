/*
 * Callbacks for a load that ends with a status and a list of notifications.
 */
package com.belvivan.interfaces;

import com.belvivan.item.Notification;

import java.util.ArrayList;

public interface NotifListener {
    void onStart();

    void onEnd(String success, ArrayList<Notification> arrayListNotifydata);

}
