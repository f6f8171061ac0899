package com.belvivan.interfaces;

/**
 * onEnd passes a status, a verify status and a message, all as strings.
 */
public interface M3uListener {
    void onStart();

    void onEnd(String success, String verifyStatus, String message);
}
