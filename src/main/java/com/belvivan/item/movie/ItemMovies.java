/*
 * Holds one movie entry as a serializable value. The name, ids, icon and rating are fixed, while
 * the category, tmdb_id and container extension can be changed through setters. The extension goes
 * through ApplicationUtil.cleanContainerExtension each time it is stored and again each time it is
 * read.
 */
package com.belvivan.item.movie;

import com.belvivan.Util.ApplicationUtil;

import java.io.Serializable;

public class ItemMovies implements Serializable {

    private final String name;
    private final String stream_id;
    private final String stream_icon;
    private final String rating;
    /**
     * The constructor always assigns this field, so for any object built through it the "mp4"
     * initializer is replaced before a getter can see it.
     */
    private String container_extension = "mp4";
    private String category_id;
    private int tmdb_id;
    private String added;

    //Its Constructor
    public ItemMovies(String name, String stream_id, String stream_icon, String rating, String category_id, String container_extension, int tmdb_id) {
        this.name = name;
        this.stream_id = stream_id;
        this.stream_icon = stream_icon;
        this.rating = rating;
        this.category_id = category_id;
        this.container_extension = ApplicationUtil.cleanContainerExtension(container_extension);
        this.tmdb_id = tmdb_id;
    }

    public String getContainer_extension() {
        // Cleans again on read rather than returning the stored value directly, so the caller
        // always receives the output of cleanContainerExtension.
        return ApplicationUtil.cleanContainerExtension(container_extension);
    }

    public void setContainer_extension(String container_extension) {
        this.container_extension = ApplicationUtil.cleanContainerExtension(container_extension);
    }

    public String getCategory_id() {
        return category_id;
    }

    public void setCategory_id(String category_id) {
        this.category_id = category_id;
    }


    public String getName() {
        return name;
    }

    public String getStreamID() {
        return stream_id;
    }

    public String getStreamIcon() {
        return stream_icon;
    }

    public String getRating() {
        return rating;
    }

    public int getTmdb_id() {
        return tmdb_id;
    }

    public void setTmdb_id(int tmdb_id) {
        this.tmdb_id = tmdb_id;
    }

    public String getAdded() {
        return added;
    }
}
