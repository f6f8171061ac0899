/*
 * Plain data holder for one series' details. Gson fills each field by its exact name, so the names
 * double as the reply's keys. Values, rating and dates included, stay unparsed strings that are
 * null when a key is absent.
 */
package com.belvivan.item.series;

import java.io.Serializable;

/**
 * The "info" object of the panel's get_series_info reply, read by Gson under the panel's keys.
 */
public class ItemInfoSeasons implements Serializable {

    private String name;
    private String cover;
    private String plot;
    private String cast;
    private String director;
    private String genre;
    /**
     * This field is camel case among snake_case neighbours, and Gson matches it only to a key
     * spelled exactly releaseDate.
     */
    private String releaseDate;
    private String rating;
    private String youtube_trailer;
    /**
     * Kept as a string like every other value here; callers convert it themselves.
     */
    private String category_id;

    public String getName() {
        return name;
    }

    public String getCover() {
        return cover;
    }

    public String getPlot() {
        return plot;
    }

    public String getCast() {
        return cast;
    }

    public String getDirector() {
        return director;
    }

    public String getGenre() {
        return genre;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public String getRating() {
        return rating;
    }

    public String getYoutubeTrailer() {
        return youtube_trailer;
    }

    public String getCategory_id() {
        return category_id;
    }
}
