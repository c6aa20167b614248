/*
 * Interpolates a view's layout width and height linearly over the animation and requests a new
 * layout on every frame, so the parent measures the view again rather than just scaling its
 * drawing.
 */
package com.belvevia.Babylon.other;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Resizes a view from one width and height to another. It runs 400 ms, inside the 450 ms after
 * which MainActivity sets the final height itself.
 */
public class ResizeAnimation extends Animation {

    private View mView;
    private int mFromWidth;
    private int mFromHeight;
    private int mToWidth;
    private int mToHeight;

    public ResizeAnimation(View view, int fromWidth, int fromHeight, int toWidth, int toHeight) {
        mView = view;
        mFromWidth = fromWidth;
        mFromHeight = fromHeight;
        mToWidth = toWidth;
        mToHeight = toHeight;
        setDuration(400);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // An unchanged width keeps its layout value (such as match_parent)
        if (mToWidth != mFromWidth) {
            // Linear step, for example from 100 to 300 at interpolatedTime 0.5: 100 + 200 * 0.5 =
            // 200. The cast drops any fraction.
            mView.getLayoutParams().width = (int) (mFromWidth + (mToWidth - mFromWidth) * interpolatedTime);
        }
        mView.getLayoutParams().height = (int) (mFromHeight + (mToHeight - mFromHeight) * interpolatedTime);
        mView.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        // Declares that the animation alters the view's bounds, which it does through the layout
        // params above.
        return true;
    }
}
