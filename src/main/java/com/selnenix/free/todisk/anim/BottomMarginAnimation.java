package com.selnenix.free.todisk.anim;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

/**
 * Animation that changes the bottom margin of a view.
 * <p/>
 * The parent layout must be a LinearLayout.
 * <p/>
 * If you start the animation and the view is invisible, it will be made visible.
 * <p/>
 * At the end of the animation, if the view was visible, it will be made gone.
 * <p/>
 * If the height of the view changes during the animation, it won't look correct since we calculate the margin of
 * the bottom of the view in advance.
 */
public class BottomMarginAnimation extends Animation {

    private View view;
    private LinearLayout.LayoutParams layoutParams;
    private int endMargin;
    private int startMargin;
    private boolean wasVisible = false;
    private boolean finished = false;

    /**
     * Toggles the bottom margin. A margin of 0 slides to -height (hiding), and any other margin
     * slides back to 0. The parent must be a LinearLayout or the cast throws.
     */
    public BottomMarginAnimation(View view, int duration) {
        this.setDuration(duration);
        this.view = view;
        layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        if (view.getVisibility() == View.VISIBLE)
            wasVisible = true;
        startMargin = layoutParams.bottomMargin;
        // Needs a measured view. Before layout getHeight() is 0, so endMargin stays 0 and nothing
        // moves.
        endMargin = startMargin == 0 ? -view.getHeight() : 0;
        // The view is made visible up front so that a slide-in is actually drawn.
        view.setVisibility(View.VISIBLE);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        super.applyTransformation(interpolatedTime, transformation);
        if (interpolatedTime < 1.f) {
            int diff = endMargin - startMargin;
            // Linear interpolation from start to end. For example, start 0, end -120 and t 0.25
            // give -30.
            int nextMargin = startMargin + (int) (diff * interpolatedTime);
            layoutParams.bottomMargin = nextMargin;
            view.requestLayout();
        } else if (!finished) {
            layoutParams.bottomMargin = endMargin;
            view.requestLayout();
            // A view that started visible was being slid out, so it is removed from layout once it
            // has gone.
            if (wasVisible) {
                view.setVisibility(View.GONE);
            }
            finished = true;
        }
    }
}
