package com.belvivan.interfaces;

/**
 * Callbacks for an operation whose end reports only a status string.
 */
public interface SuccessListener {
    void onStart();

    void onEnd(String success);
}
