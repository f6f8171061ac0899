/*
 * Clips an AppCompatImageView to a rounded rectangle through an outline provider whose radius
 * comes from the _8sdp dimension.
 */
package com.belvivan.Util.view;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.belvivan.R;

/** An image view clipped to rounded corners. */
public class RoundedImageView extends AppCompatImageView {

    public RoundedImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        final float radius = getResources().getDimension(R.dimen._8sdp);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // The outline uses the view's current width and height, so it follows size
                // changes; the radius is read only once, in the constructor.
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
        // Without this, the outline would only shape the shadow, and the image would still draw
        // square corners.
        setClipToOutline(true);
    }
}
