/*
 * Smooth scroller whose animations take three times the base LinearSmoothScroller time for the
 * same distance.
 */
package com.belvivan.Util;

import android.content.Context;

import androidx.recyclerview.widget.LinearSmoothScroller;

/**
 * Замедляет дефолтную анимацию LinearSmoothScroller в три раза.
 */
public class SlowScroller extends LinearSmoothScroller {

    public SlowScroller(Context context) {
        super(context);
    }

    @Override
    protected int calculateTimeForScrolling(int dx) {
        // Scaling the base time keeps the same motion but slower, e.g. 100 ms becomes 300 ms.
        return super.calculateTimeForScrolling(dx) * 3;
    }
}
