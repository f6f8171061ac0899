package com.belvivan.activity;

import com.belvivan.R;

/**
 * The carousel look of the series screen (list types 0 and 2): series categories; a category
 * opens SeriesActivity pinned to it.
 */
public class SeriesActivityCarousel extends MovieActivityCarousel {

    @Override
    public int setLayoutResourceId() {
        return R.layout.activity_series_carousel;
    }

    @Override
    protected int categoryType() {
        return 3;
    }

    @Override
    protected Class<?> categoryScreen() {
        return SeriesActivity.class;
    }
}
