/*
 * Plain data holder for one movie's details. Gson fills the fields by their own names, which is
 * why they keep the panel's snake_case keys. Each getter returns the raw string without parsing it
 * or supplying a default.
 */
package com.belvivan.item.movie;

import java.io.Serializable;

/**
 * The "info" object of the panel's get_vod_info reply, read by Gson under the panel's keys.
 */
public class ItemInfoMovies implements Serializable {

    private String name;
    private String movie_image;
    private String plot;
    private String cast;
    private String director;
    private String genre;
    /**
     * Spelled releasedate, unlike ItemInfoSeasons' releaseDate; getReleaseDate hides the
     * difference from callers.
     */
    private String releasedate;
    private String duration;
    private String rating;
    private String youtube_trailer;

    public String getName() {
        return name;
    }

    public String getMovieImage() {
        return movie_image;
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
        return releasedate;
    }

    public String getDuration() {
        return duration;
    }

    public String getRating() {
        return rating;
    }

    public String getYoutubeTrailer() {
        return youtube_trailer;
    }
}
