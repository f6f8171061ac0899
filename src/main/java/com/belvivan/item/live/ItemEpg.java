package com.belvivan.item.live;

import java.io.Serializable;

/**
 * One programme of the panel's get_simple_data_table epg_listings, read by Gson under the panel's
 * keys. The title is base64; the timestamps are epoch seconds and now_playing is "0" or "1", all
 * as strings.
 */
public class ItemEpg implements Serializable {

    private String title;
    private String start_timestamp;
    private String stop_timestamp;
    private String now_playing;

    public String getTitle() {
        return title;
    }

    public String getStartTimestamp() {
        return start_timestamp;
    }

    public String getStopTimestamp() {
        return stop_timestamp;
    }

    public String getNowPlaying() {
        return now_playing;
    }
}
