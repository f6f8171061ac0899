/*
 * Throttles vertical D-pad focus moves: an up or down focus search that arrives within 50 ms of
 * the last accepted one leaves focus where it is. An accepted move goes to the neighbouring
 * adapter position if that child is already laid out. Otherwise it falls back to RecyclerView's
 * normal focus search. lastFocusTime is the only state kept between calls, and left/right searches
 * skip the throttle.
 */
package com.belvivan.Util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Разбавляет плотный поток нажатий D-pad на авто-повторе:
 * ограничиваем скорость перемещения фокуса вверх и вниз.
 */
public class SlowFocusRecyclerView extends RecyclerView {

    /**
     * Time in ms of the last accepted vertical move; because it starts at 0, the first press
     * always goes through.
     */
    private long lastFocusTime = 0;
    private static final long FOCUS_DELAY = 50;

    public SlowFocusRecyclerView(Context context) {
        super(context);
    }

    public SlowFocusRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlowFocusRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public View focusSearch(View focused, int direction) {
        if (direction == View.FOCUS_DOWN || direction == View.FOCUS_UP) {
            long now = System.currentTimeMillis();
            // Returning the focused view uses up the press without moving focus. For example,
            // after a press accepted at 1000 ms, a repeat at 1030 ms is held and one at 1050 ms
            // goes through. The timestamp changes only on accepted moves, so held presses do not
            // make the wait longer.
            if (now - lastFocusTime < FOCUS_DELAY) {
                return focused;
            }
            lastFocusTime = now;

            if (direction == View.FOCUS_DOWN) {
                View next = findNextFocusableView(focused);
                if (next != null) return next;
            } else if (direction == View.FOCUS_UP) {
                View prev = findPrevFocusableView(focused);
                if (prev != null) return prev;
            }
        }
        // Reached for left/right, or when the neighbour is not laid out yet, so scrolling and
        // searching are left to RecyclerView.
        return super.focusSearch(focused, direction);
    }

    private View findFocusableView(View currentView, int direction) {
        int position = getChildAdapterPosition(currentView);
        int newPosition = position + direction;

        if (newPosition < 0 || newPosition >= getAdapter().getItemCount()) {
            return null;
        }

        LayoutManager layoutManager = getLayoutManager();
        View next = layoutManager.findViewByPosition(newPosition);

        if (next == null) {
            scrollToPosition(newPosition);
            next = layoutManager.findViewByPosition(newPosition);
        }

        return next;
    }

    /**
     * Looks only at views the layout manager already holds, so it never scrolls; null makes the
     * caller fall back to the default search.
     */
    private View findNextFocusableView(View currentView) {
        int position = getChildAdapterPosition(currentView);

        if (position + 1 < getAdapter().getItemCount()) {
            View next = getLayoutManager().findViewByPosition(position + 1);
            if (next != null) return next;
        }
        return null;
    }

    /**
     * Same lookup as the next-view search but for position - 1; at position 0 it returns null.
     */
    private View findPrevFocusableView(View currentView) {
        int position = getChildAdapterPosition(currentView);

        if (position - 1 >= 0) {
            View prev = getLayoutManager().findViewByPosition(position - 1);
            if (prev != null) return prev;
        }
        return null;
    }
}
