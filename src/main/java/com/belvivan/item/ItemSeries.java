package com.belvivan.item;

import java.io.Serializable;

/**
 * One series of the panel's get_series list, read by Gson under the panel's own keys.
 */
public class ItemSeries implements Serializable {

    private String series_id;
    private String name;
    private String cover;
    private String rating;
    private String category_id;
    private String last_modified;

    public String getSeriesID() {
        return series_id;
    }

    public String getName() {
        return name;
    }

    public String getCover() {
        return cover;
    }

    public String getRating() {
        return rating;
    }

    public String getCategory_id() {
        return category_id;
    }

    /** Epoch seconds as a string; LoadSeries sorts newest first on it. */
    public String getLast_modified() {
        return last_modified;
    }
}
