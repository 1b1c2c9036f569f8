// Stand-in for the animation-helper library's AnimHelper (com.animation.helper.core), which no
// registry serves: runs one 400 ms animation for a target and reports its start and its end.
package com.animation.helper.core;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.animation.Interpolator;

public class AnimHelper {

    public interface Callback {
        void onStart();

        void onEnd();
    }

    public static void start(AnimTarget target, Interpolator interpolator, final Callback callback) {
        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(400);
        animator.setInterpolator(interpolator);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                callback.onStart();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                callback.onEnd();
            }
        });
        animator.start();
    }
}
