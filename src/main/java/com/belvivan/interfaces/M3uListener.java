package com.belvivan.interfaces;

/**
 * onEnd passes a status, a live URL and running text, all as strings.
 */
public interface M3uListener {
    void onStart();

    void onEnd(String success, String liveurl, String running_text);
}
