package com.github.florent37.viewanimator;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

/**
 * Stand-in for the ViewAnimator library, which no registry here serves: just the calls this app
 * makes, animate(view).shake().accelerate().duration(ms).start(), as a real sideways shake done
 * with Android's animators.
 */
public class ViewAnimator {
    private final ObjectAnimator animator;

    private ViewAnimator(View view) {
        animator = new ObjectAnimator();
        animator.setTarget(view);
    }

    /**
     * In the library, animate takes views as varargs and returns an AnimationBuilder; this stub
     * takes one view.
     */
    public static ViewAnimator animate(View view) {
        return new ViewAnimator(view);
    }

    /** Moves the view left and right, ever less, back to where it was. */
    public ViewAnimator shake() {
        animator.setPropertyName("translationX");
        animator.setFloatValues(0, 25, -25, 25, -25, 15, -15, 6, -6, 0);
        return this;
    }

    public ViewAnimator accelerate() {
        animator.setInterpolator(new AccelerateInterpolator());
        return this;
    }

    public ViewAnimator duration(long duration) {
        animator.setDuration(duration);
        return this;
    }

    public ViewAnimator start() {
        animator.start();
        return this;
    }
}
