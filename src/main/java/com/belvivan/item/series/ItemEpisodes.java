package com.belvivan.item.series;

import java.io.Serializable;

/**
 * One episode of the panel's get_series_info reply ("episodes": {"<season>": [...]}), read by
 * Gson under the panel's keys. id is the episode's stream id.
 */
public class ItemEpisodes implements Serializable {

    private String id;
    private String title;
    private String season;
    private String episode_num;
    private String container_extension;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getSeason() {
        return season;
    }

    public String getEpisodeNum() {
        return episode_num;
    }

    public String getContainerExtension() {
        return container_extension;
    }
}
