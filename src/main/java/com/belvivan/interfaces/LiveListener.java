/*
 * Callbacks for an operation that ends with a status string and has a separate cancellation
 * callback carrying a message.
 */
package com.belvivan.interfaces;

public interface LiveListener {
    void onStart();

    void onEnd(String success);

    void onCancel(String message);
}
