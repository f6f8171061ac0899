/*
 * Places each carousel item on a flattened ellipse by turning its fractional distance from the
 * centre into translation, scale and alpha. The centre item sits lowest and at full size. Items
 * further round rise, shrink toward the far scale and fade toward the far alpha, and items more
 * than three steps out are hidden.
 */
package com.belvivan.Util;

import android.view.View;

import com.gtomato.android.ui.manager.CarouselLayoutManager;
import com.gtomato.android.ui.widget.CarouselView;

public class FlatMerryGoRoundTransformerCustom implements CarouselView.ViewTransformer {

    private int mNumPies = 7;
    /**
     * Angle between neighbouring items; with 7 items each step is 2π/7, about 0.898 rad.
     * setNumPies recomputes it.
     */
    private double mPieRad = Math.PI * 2 / mNumPies;
    private double mHorizontalViewPort = 0.8;
    private double mViewPerspective = 0.6;
    private double mFarScale = 0.35;
    private double mFarAlpha = 0.35;

    @Override
    public void onAttach(CarouselLayoutManager carousel) {
        carousel.setDrawOrder(CarouselView.DrawOrder.CenterFront);
    }

    public int getNumPies() {
        return mNumPies;
    }

    public void setNumPies(int numPies) {
        mNumPies = numPies;
        mPieRad = Math.PI * 2 / mNumPies;
    }

    public double getHorizontalViewPort() {
        return mHorizontalViewPort;
    }

    public void setHorizontalViewPort(double horizontalViewPort) {
        mHorizontalViewPort = horizontalViewPort;
    }

    public double getViewPerspective() {
        return mViewPerspective;
    }

    public void setViewPerspective(double viewPerspective) {
        mViewPerspective = viewPerspective;
    }

    public double getFarAlpha() {
        return mFarAlpha;
    }

    public void setFarAlpha(double farAlpha) {
        mFarAlpha = farAlpha;
    }

    public double getFarScale() {
        return mFarScale;
    }

    public void setFarScale(double farScale) {
        mFarScale = farScale;
    }

    @Override
    public void transform(View view, float position) {
        int viewW = view.getMeasuredWidth();
        int viewH = view.getMeasuredHeight();

        int mainW = ((View)view.getParent()).getMeasuredWidth();
        int mainH = ((View)view.getParent()).getMeasuredHeight();

        // The 3.5π offset puts position 0 at the bottom of the ellipse: cos is 0 and sin is −1, so
        // tx is 0 and ty is 2·radiusY, which gives scale and alpha of exactly 1.
        double rad = mPieRad * position + 3.5 * Math.PI;
        double viewPortW = mainW * mHorizontalViewPort;

        double radiusX = viewPortW / 2;
        // With the defaults, a 1000 px wide parent gives radiusX 400 and radiusY 400 × 0.6 × 0.4 =
        // 96.
        double radiusY = radiusX * mViewPerspective * 0.4;

        double tx = radiusX * Math.cos(rad);
        double ty = radiusY * (1 - Math.sin(rad));
        // Linear in ty, from full size at the front (ty = 2·radiusY) down to mFarScale at the back
        // (ty = 0). Position 1 with the numbers above gives tx ≈ 313, ty ≈ 156 and scale ≈ 0.88;
        // alpha follows the same line toward mFarAlpha.
        double scale = 1 + (mFarScale - 1) * (ty - 2 * radiusY) / (0 - 2 * radiusY);
        scale = Math.max(0, scale);
        double alpha = 1 + (mFarAlpha - 1) * (ty - 2 * radiusY) / (0 - 2 * radiusY);
        alpha = Math.max(0, alpha);

        // Centres the ellipse on the item's place, so front items move down by up to radiusY and
        // back items move up by up to radiusY.
        ty = ty - radiusY;

        // Show max 3 pies on each side. Others are hiding.
        alpha = position >= -3 && position <= 3 ? alpha : 0;

        view.setTranslationX((float) tx);
        view.setTranslationY((float) ty);
        view.setScaleX((float) scale);
        view.setScaleY((float) scale);
        view.setAlpha((float) alpha);
    }
}
