/*
 * Only onDisappear is overridden, so views entering the scene get Visibility's default appear
 * behaviour, which animates nothing. style is fixed at construction and applies to every
 * disappearing view.
 */
package com.torsazo.appstore.ui.transition;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.transition.TransitionValues;
import android.transition.Visibility;
import android.view.View;
import android.view.ViewGroup;

/**
 * Exit transition of a page: the leaving view fades out (style 0) or slides to the left
 * (any other style).
 */
@TargetApi(22)
public class SharedElementTransition extends Visibility {
    private final int style;

    public SharedElementTransition(int style) {
        this.style = style;
    }

    @Override
    public Animator onDisappear(ViewGroup sceneRoot, View view, TransitionValues startValues,
                                TransitionValues endValues) {
        if (style == 0) {
            return ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0f);
        }
        // The slide covers the view's full width, so a 1080 px view ends at -1080, wholly past its
        // own left edge.
        return ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0f, -view.getWidth());
    }
}
