package com.belvivan.item.movie;

import java.io.Serializable;

/**
 * The "movie_data" object of the panel's get_vod_info reply: what playing the movie needs.
 */
public class ItemMoviesData implements Serializable {

    private String stream_id;
    private String name;
    private String container_extension;

    public String getStreamID() {
        return stream_id;
    }

    public String getName() {
        return name;
    }

    public String getContainerExtension() {
        return container_extension;
    }
}
