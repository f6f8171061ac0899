/*
 * Holds one live stream entry as a serializable value. The name, ids, icon, category, stream type
 * and tv_archive number are fixed at construction. Only the stream URL can change later, either
 * given to the seven-argument constructor or set afterwards through setStream_url.
 */
package com.belvivan.item.live;

import java.io.Serializable;

public class ItemLive implements Serializable {

    private final String stream_type;
    private final String category_id;
    private final String name;
    private final String stream_id;
    private final String stream_icon;
    /**
     * Only non-final field, so it can be filled after construction; it stays null when the
     * six-argument constructor is used, until setStream_url is called.
     */
    private String stream_url;
    private final int tv_archive;


    //Its Constructor
    public ItemLive(String name, String stream_id, String stream_icon, String category_id, String stream_type, int tv_archive) {
        this.name = name;
        this.stream_id = stream_id;
        this.stream_icon = stream_icon;
        this.category_id = category_id;
        this.stream_type = stream_type;
        this.tv_archive = tv_archive;
    }

    public ItemLive(String name, String stream_id, String stream_url, String stream_icon, String category_id, String stream_type, int tv_archive) {
        this.name = name;
        this.stream_id = stream_id;
        this.stream_icon = stream_icon;
        this.category_id = category_id;
        this.stream_type = stream_type;
        this.tv_archive = tv_archive;
        this.stream_url = stream_url;
    }

    public String getStream_url() {
        // A null URL comes back as an empty string, so an entry built without a URL yields ""
        // rather than null; any non-null value passes through unchanged.
        return stream_url == null ? "" : stream_url;
    }


    public void setStream_url(String stream_url) {
        this.stream_url = stream_url;
    }

    public int getTv_archive() {
        return tv_archive;
    }

    public String getStream_type() {
        return stream_type;
    }

    //Getter Methods
    public String getCategory_id() {
        return category_id;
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
}
