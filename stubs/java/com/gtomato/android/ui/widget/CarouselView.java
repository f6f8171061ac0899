// Stand-in for com.gtomato.android.ui.widget.CarouselView (gtomato CarouselView library, not served
// by Maven Central). Written from the app's callers: LiveTvActivityCarousel, MatchCategoriesActivity
// and Util/FlatMerryGoRoundTransformerCustom.
package com.gtomato.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.gtomato.android.ui.manager.CarouselLayoutManager;

/**
 * A horizontal RecyclerView carousel: the current item is centred, the others are placed by a
 * {@link ViewTransformer}. Tapping a side item scrolls it to the centre (click-to-scroll); tapping
 * the centred one, or any item when click-to-scroll is off, reports it to the OnItemClickListener.
 */
public class CarouselView extends RecyclerView {

    /** Places one item; position is its offset from the centre in items (0 = centred). */
    public interface ViewTransformer {
        void onAttach(CarouselLayoutManager layoutManager);

        void transform(View view, float position);
    }

    public enum DrawOrder {
        /** The item nearest the centre is drawn last, over its neighbours. */
        CenterFront
    }

    public interface OnItemClickListener {
        void onItemClick(RecyclerView.Adapter<?> adapter, View view, int position, int adapterPosition);
    }

    private final CarouselLayoutManager mLayoutManager = new CarouselLayoutManager();
    private final GestureDetector mTaps;
    private boolean mClickToScroll = true;
    private boolean mAlignToViews;
    private OnItemClickListener mOnItemClickListener;

    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(mLayoutManager);
        mTaps = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(@NonNull MotionEvent e) {
                return tappedChild(e) != null;
            }
        });
        // Every tap counts, also a quick second one.
        mTaps.setOnDoubleTapListener(null);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        if (!mTaps.onTouchEvent(e)) return super.dispatchTouchEvent(e);
        // The carousel takes this tap: the items see their touch cancelled instead of a click.
        MotionEvent cancel = MotionEvent.obtain(e);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
        View child = tappedChild(e);
        int adapterPosition = getChildAdapterPosition(child);
        if (mClickToScroll && adapterPosition != getCurrentAdapterPosition()) {
            smoothScrollToPosition(adapterPosition);
        } else {
            mOnItemClickListener.onItemClick(getAdapter(), child, getChildLayoutPosition(child), adapterPosition);
        }
        return true;
    }

    /** The item under a tap when the carousel acts on that tap itself (scroll or item click), else null. */
    private View tappedChild(MotionEvent e) {
        View child = findChildViewUnder(e.getX(), e.getY());
        if (child == null || getChildAdapterPosition(child) == NO_POSITION) return null;
        boolean scrolls = mClickToScroll && getChildAdapterPosition(child) != getCurrentAdapterPosition();
        return scrolls || mOnItemClickListener != null ? child : null;
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        // When a drag or fling ends between two items, settle on the nearest one.
        if (state == SCROLL_STATE_IDLE && mAlignToViews) {
            int dx = mLayoutManager.getDistanceToAlign();
            if (dx != 0) smoothScrollBy(dx, 0);
        }
    }

    public void setTransformer(ViewTransformer transformer) {
        mLayoutManager.setTransformer(transformer);
    }

    public void setInfinite(boolean infinite) {
        mLayoutManager.setInfinite(infinite);
    }

    public void setGravity(int gravity) {
        mLayoutManager.setGravity(gravity);
    }

    public void setScrollingAlignToViews(boolean alignToViews) {
        mAlignToViews = alignToViews;
    }

    public void setExtraVisibleChilds(int count) {
        mLayoutManager.setExtraVisibleChilds(count);
    }

    public void setClickToScroll(boolean clickToScroll) {
        mClickToScroll = clickToScroll;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public int getCurrentAdapterPosition() {
        return mLayoutManager.getCurrentAdapterPosition();
    }
}
