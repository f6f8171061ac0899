/*
 * Callbacks for a load that ends with a status, version name and update description.
 */
package com.belvivan.interfaces;

public interface AboutListener {
    void onStart();

    void onEnd(String success, String versionName, String updateDesc);
}
