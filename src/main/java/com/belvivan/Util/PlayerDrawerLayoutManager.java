package com.belvivan.Util;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Vertical list manager of the player's drawers (channels, categories). When focus moves with the
 * D-pad past the visible rows, the list scrolls to keep the next row in view instead of letting
 * focus leave the drawer.
 */
public class PlayerDrawerLayoutManager extends LinearLayoutManager {

    public PlayerDrawerLayoutManager(Context context) {
        super(context, RecyclerView.VERTICAL, false);
    }

    @Override
    public View onInterceptFocusSearch(View focused, int direction) {
        if (direction != View.FOCUS_DOWN && direction != View.FOCUS_UP) return null;
        View row = findContainingItemView(focused);
        if (row == null) return null;
        int next = getPosition(row) + (direction == View.FOCUS_DOWN ? 1 : -1);
        if (next < 0 || next >= getItemCount()) return focused; // stay on the first or last row
        View nextView = findViewByPosition(next);
        if (nextView == null) {
            scrollToPosition(next);
            return focused;
        }
        return null;
    }
}
