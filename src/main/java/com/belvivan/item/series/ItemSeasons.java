/*
 * Holds one season's entry as Gson reads it. Every value, including numbers and dates, stays a
 * string, so callers parse season_number or episode_count themselves and get null when a key is
 * absent.
 */
package com.belvivan.item.series;

import java.io.Serializable;

/**
 * One entry of the "seasons" array of the panel's get_series_info reply.
 */
public class ItemSeasons implements Serializable {

    private String id;
    private String name;
    private String season_number;
    private String episode_count;
    private String air_date;
    private String overview;
    private String cover;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSeasonNumber() {
        return season_number;
    }

    public String getEpisodeCount() {
        return episode_count;
    }

    public String getAirDate() {
        return air_date;
    }

    public String getOverview() {
        return overview;
    }

    public String getCover() {
        return cover;
    }
}
