/*
 * Holds a percentage set from outside and redraws on each change. The filled part is painted over
 * a full-width translucent track.
 */
package com.belvivan.Util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.belvivan.R;

/** A flat progress bar: a dim track with the elapsed percentage filled from the start side. */
public class ProgressLayout extends View {

    private final Paint track = new Paint();
    private final Paint fill = new Paint();
    private int progress;

    public ProgressLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        track.setColor(0x33FFFFFF);
        fill.setColor(ContextCompat.getColor(context, R.color.color_select));
    }

    /** Percent, clamped to 0-100. */
    public void setCurrentProgress(int percent) {
        // Clamping keeps the fill inside the view: 150 draws as 100 and -5 as 0.
        progress = Math.max(0, Math.min(100, percent));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth(), h = getHeight();
        canvas.drawRect(0, 0, w, h, track);
        // On a 200 px wide view, 25 percent fills 50 px. Under RTL those pixels are taken from the
        // right edge.
        float filled = w * progress / 100f;
        if (getLayoutDirection() == LAYOUT_DIRECTION_RTL) canvas.drawRect(w - filled, 0, w, h, fill);
        else canvas.drawRect(0, 0, filled, h, fill);
    }
}
