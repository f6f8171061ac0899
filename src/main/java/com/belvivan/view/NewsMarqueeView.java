/*
 * Scrolls one line of text to the left. setHeadlines joins the list and resets the position, and
 * onMeasure sizes the view to one line of text. onDraw moves the offset by the time since the
 * previous frame, wraps it and schedules the next frame.
 */
package com.belvivan.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.belvivan.R;

import java.util.List;

/**
 * News ticker of the home screen: the headlines, joined by bullets, scroll from the right edge to
 * the left at a steady speed and start again once the last one has left the view.
 */
public class NewsMarqueeView extends View {

    /**
     * The speed is in dp; onDraw multiplies it by the screen density, so the scroll looks equally
     * fast on every screen.
     */
    private static final float SPEED_DP_PER_SECOND = 60f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String text = "";
    private float textWidth;
    private float offset;
    /**
     * Uptime of the previous frame. A value of 0 means no frame has been drawn yet, so the first
     * draw after a reset does not move the text.
     */
    private long lastFrame;

    public NewsMarqueeView(Context context) {
        this(context, null);
    }

    public NewsMarqueeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedValue color = new TypedValue();
        paint.setColor(context.getTheme().resolveAttribute(R.attr.ns_title, color, true) ? color.data : Color.WHITE);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics()));
    }

    /** Replaces the headlines and restarts the scroll from the right edge. */
    public void setHeadlines(List<String> headlines) {
        text = TextUtils.join("   •   ", headlines);
        textWidth = paint.measureText(text);
        // getWidth() is 0 before the first layout, so headlines set before then start at the left
        // edge instead of the right.
        offset = getWidth();
        lastFrame = 0;
        setContentDescription(text);
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) Math.ceil(paint.descent() - paint.ascent()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (text.isEmpty()) return;
        long now = SystemClock.uptimeMillis();
        if (lastFrame != 0) {
            // For example, at density 2 with 16 ms between frames the text moves 60 * 2 * 16 /
            // 1000 = 1.92 px to the left.
            offset -= SPEED_DP_PER_SECOND * getResources().getDisplayMetrics().density * (now - lastFrame) / 1000f;
        }
        lastFrame = now;
        // Wraps only after the text's right end has passed the left edge, that is, once offset is
        // below -textWidth.
        if (offset < -textWidth) offset = getWidth();
        // Centres the text vertically: ascent is negative, so subtracting half of descent + ascent
        // puts the baseline below the middle.
        float baseline = getHeight() / 2f - (paint.descent() + paint.ascent()) / 2f;
        canvas.drawText(text, offset, baseline, paint);
        // Each draw schedules the next one; an empty text returns early above and so ends the
        // loop.
        postInvalidateOnAnimation();
    }
}
