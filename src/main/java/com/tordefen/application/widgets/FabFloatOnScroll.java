/*
 * CoordinatorLayout behavior that slides a floating action button below its resting place while
 * content scrolls one way and brings it back when it scrolls the other. CoordinatorLayout first
 * calls onStartNestedScroll, which accepts only vertical scrolls, then feeds onNestedScroll the
 * consumed distances that drive the translationY animation.
 */
package com.tordefen.application.widgets;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class FabFloatOnScroll extends FloatingActionButton.Behavior {

    /**
     * The (Context, AttributeSet) signature is what lets the behavior be named in a layout XML;
     * both arguments are ignored.
     */
    public FabFloatOnScroll(Context context, AttributeSet attrs) {}

    @Override
    public void onNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        super.onNestedScroll(coordinatorLayout, child, target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed);

        // Only the sign of the consumed vertical distance matters; zero leaves the button where it
        // is.
        if (dyConsumed > 0) {
            try {
                CoordinatorLayout.LayoutParams layoutParams =
                        (CoordinatorLayout.LayoutParams) child.getLayoutParams();

                int fabMargin = layoutParams.bottomMargin;
                int fabHeight = child.getHeight();
                // The offset is height plus bottom margin, e.g. 56 px + 16 px = 72 px. If the
                // button's layout params are not CoordinatorLayout params, the cast throws, the
                // exception is swallowed and nothing animates.
                child.animate().translationY(fabHeight + fabMargin).setInterpolator(new LinearInterpolator()).start();
            } catch (Exception ignored) {
            }
        } else if (dyConsumed < 0) {
            child.animate().translationY(0).setInterpolator(new LinearInterpolator()).start();
        }
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, FloatingActionButton child, View directTargetChild, View target, int nestedScrollAxes) {
        // An exact equality test, so a scroll reporting both axes at once is not accepted.
        return nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL;
    }
}
