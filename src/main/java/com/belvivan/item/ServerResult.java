package com.belvivan.item;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Gson model of the device portal's login reply: status 1 active, 0 expired, -1 trial expired.
 */
public class ServerResult {

    @SerializedName("status")
    private int status;

    @SerializedName("expired_at")
    private String expiredAt;

    @SerializedName("id")
    private String id;

    @SerializedName("playlist")
    private List<Play> playlist;

    public int getStatus() {
        return status;
    }

    /** "yyyy-MM-dd HH:mm:ss". The misspelled name is the one the callers use. */
    public String getExipiredAt() {
        return expiredAt;
    }

    /** The device id on the portal. */
    public String getId() {
        return id;
    }

    public List<Play> getPlaylist() {
        return playlist;
    }
}
