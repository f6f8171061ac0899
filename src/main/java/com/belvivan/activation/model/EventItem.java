/*
 * Event entry read by Gson; the nested match and competition objects stay private and are exposed
 * only through null-safe getters.
 */
package com.belvivan.activation.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public final class EventItem {

    @SerializedName("title")
    private String title;

    @SerializedName("image")
    private String image;

    @SerializedName("starts_at")
    private Date startsAt;

    @SerializedName("channel_id")
    private long channelId;

    @SerializedName("stream_id")
    private Long streamId;

    @SerializedName("match")
    private Match match;

    @SerializedName("competition")
    private Competition competition;

    private static final class Match {

        @SerializedName("home_logo")
        private String homeLogo;

        @SerializedName("away_logo")
        private String awayLogo;

        @SerializedName("league_name")
        private String leagueName;
    }

    private static final class Competition {

        @SerializedName("title")
        private String title;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public Date getStartsAt() {
        return startsAt;
    }

    /**
     * Prefers stream_id. When that key is absent the boxed field stays null and channel_id is
     * returned, which is itself 0 if that key was missing too.
     */
    public long getStreamId() {
        Long streamIdValue = streamId;
        if (streamIdValue != null) {
            return streamIdValue;
        }

        return channelId;
    }

    public String getHomeLogo() {
        return match != null ? match.homeLogo : null;
    }

    public String getAwayLogo() {
        return match != null ? match.awayLogo : null;
    }

    /**
     * A non-blank league name from match wins; otherwise the competition title is used. Null is
     * returned when neither object is present.
     */
    public String getLeagueName() {
        if (match != null && match.leagueName != null && !match.leagueName.trim().isEmpty()) {
            return match.leagueName;
        }

        return competition != null ? competition.title : null;
    }
}
