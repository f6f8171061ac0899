// Stand-in for com.gtomato.android.ui.manager.CarouselLayoutManager (gtomato CarouselView library,
// not served by Maven Central). Written from the app's callers: LiveTvActivityCarousel,
// MatchCategoriesActivity and Util/FlatMerryGoRoundTransformerCustom.
package com.gtomato.android.ui.manager;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.gtomato.android.ui.widget.CarouselView;

import java.util.ArrayList;

/**
 * Lays every visible item out at the same spot (the current item's place, by gravity) and lets the
 * ViewTransformer move each one by its offset from the centre, in items (0 = centred, -1 = one to
 * the left). Without a transformer the items are simply spread in a row.
 */
public class CarouselLayoutManager extends RecyclerView.LayoutManager {

    private CarouselView.ViewTransformer mTransformer;
    private CarouselView.DrawOrder mDrawOrder; // null: drawn in position order
    private boolean mInfinite;
    private int mGravity = Gravity.CENTER;
    private int mExtraVisible = 2;
    // Scroll state in items: the (fractional) position that sits at the centre.
    private float mPos;
    // Width of the centred item, which converts scrolled pixels into items.
    private int mItemWidth;

    public void setDrawOrder(CarouselView.DrawOrder drawOrder) {
        mDrawOrder = drawOrder;
        requestLayout();
    }

    public void setTransformer(CarouselView.ViewTransformer transformer) {
        mTransformer = transformer;
        if (transformer != null) transformer.onAttach(this);
        requestLayout();
    }

    public void setInfinite(boolean infinite) {
        mInfinite = infinite;
        requestLayout();
    }

    public void setGravity(int gravity) {
        mGravity = gravity;
        requestLayout();
    }

    /** How many items are shown on each side of the centred one. */
    public void setExtraVisibleChilds(int count) {
        mExtraVisible = count;
        requestLayout();
    }

    public int getCurrentAdapterPosition() {
        int count = getItemCount();
        return count == 0 ? RecyclerView.NO_POSITION : Math.floorMod(Math.round(mPos), count);
    }

    /** Pixels to scroll so that the nearest item ends centred. */
    public int getDistanceToAlign() {
        return Math.round((Math.round(mPos) - mPos) * mItemWidth);
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }

    @Override
    public boolean canScrollHorizontally() {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        fill(recycler);
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (mItemWidth == 0 || getItemCount() == 0) return 0;
        float wanted = mPos + dx / (float) mItemWidth;
        float to = mInfinite ? wanted : Math.max(0, Math.min(getItemCount() - 1, wanted));
        int consumed = to == wanted ? dx : Math.round((to - mPos) * mItemWidth);
        mPos = to;
        fill(recycler);
        return consumed;
    }

    @Override
    public void scrollToPosition(int position) {
        mPos = position;
        requestLayout();
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        if (mItemWidth == 0) {
            scrollToPosition(position);
            return;
        }
        float target = position;
        int count = getItemCount();
        // Infinite: go to the nearest copy of the item, so wrapping continues the same way.
        if (mInfinite && count > 0) target += count * Math.round((mPos - position) / count);
        recyclerView.smoothScrollBy(Math.round((target - mPos) * mItemWidth), 0);
    }

    private void fill(RecyclerView.Recycler recycler) {
        detachAndScrapAttachedViews(recycler);
        int count = getItemCount();
        if (count > 0) {
            if (mInfinite) mPos -= count * (float) Math.floor(mPos / count);
            else mPos = Math.max(0, Math.min(count - 1, mPos));
            int centre = Math.round(mPos);
            // Infinite: each adapter item appears at most once, so the window is at most count wide.
            int left = Math.min(mExtraVisible, mInfinite ? (count - 1) / 2 : centre);
            int right = Math.min(mExtraVisible, mInfinite ? count - 1 - left : count - 1 - centre);
            int lo = centre - left, hi = centre + right;
            int[] order = new int[hi - lo + 1];
            for (int i = 0; i < order.length; i++) {
                // CenterFront adds the farthest item first, so the centred one is drawn on top.
                if (mDrawOrder != CarouselView.DrawOrder.CenterFront) order[i] = lo + i;
                else order[i] = hi - mPos > mPos - lo ? hi-- : lo++;
            }
            Rect box = new Rect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
            Rect out = new Rect();
            for (int item : order) {
                View child = recycler.getViewForPosition(Math.floorMod(item, count));
                addView(child);
                measureChildWithMargins(child, 0, 0);
                Gravity.apply(mGravity, getDecoratedMeasuredWidth(child), getDecoratedMeasuredHeight(child), box, out);
                layoutDecoratedWithMargins(child, out.left, out.top, out.right, out.bottom);
                if (item == centre) mItemWidth = getDecoratedMeasuredWidth(child);
            }
            for (int i = 0; i < order.length; i++) {
                View child = getChildAt(i);
                float offset = order[i] - mPos;
                if (mTransformer != null) mTransformer.transform(child, offset);
                else child.setTranslationX(offset * mItemWidth);
            }
        }
        for (RecyclerView.ViewHolder holder : new ArrayList<>(recycler.getScrapList())) {
            recycler.recycleView(holder.itemView);
        }
    }
}
