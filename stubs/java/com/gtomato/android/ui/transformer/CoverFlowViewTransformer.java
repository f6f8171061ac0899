// Stand-in for com.gtomato.android.ui.transformer.CoverFlowViewTransformer (gtomato CarouselView
// library, not served by Maven Central). Used by LiveTvActivityCarousel and MatchCategoriesActivity.
package com.gtomato.android.ui.transformer;

import android.view.View;

import com.gtomato.android.ui.manager.CarouselLayoutManager;
import com.gtomato.android.ui.widget.CarouselView;

/**
 * Cover flow: the centred item faces the viewer at full size; its neighbours overlap it, turned
 * towards the centre and smaller the farther out they are.
 */
public class CoverFlowViewTransformer implements CarouselView.ViewTransformer {

    @Override
    public void onAttach(CarouselLayoutManager layoutManager) {
        layoutManager.setDrawOrder(CarouselView.DrawOrder.CenterFront);
    }

    @Override
    public void transform(View view, float position) {
        float distance = Math.abs(position);
        float scale = 1f - 0.2f * Math.min(distance, 2f);
        view.setScaleX(scale);
        view.setScaleY(scale);
        // Half a width per step, so each item overlaps the next one.
        view.setTranslationX(position * view.getMeasuredWidth() * 0.5f);
        view.setRotationY(-45f * Math.max(-1f, Math.min(1f, position)));
    }
}
