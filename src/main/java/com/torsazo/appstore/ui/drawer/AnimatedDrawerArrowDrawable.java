/*
 * Drives the drawer toggle glyph between its three-bar state (progress 0) and its back-arrow state
 * (progress 1). animateToState picks one of three modes: set the end state at once, set it and
 * fade alpha in, or animate progress from its current value. The three modes all go through
 * setProgressAndMirror, which also flips the vertical mirror at the two endpoints. The single
 * progressAnimator field is shared across calls, so each new request cancels the previous progress
 * animation first.
 */
package com.torsazo.appstore.ui.drawer;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;

import com.torsazo.appstore.util.Interpolators;

/**
 * 从分支（三杠，可以单击打开或者关闭抽屉）动画到后退（向左的箭头，可以单击关闭页面）的动画。
 */
public final class AnimatedDrawerArrowDrawable extends DrawerArrowDrawable {
    /**
     * 这个动画最早需要API11的支持。
     */
    protected static final boolean animationSupported = Build.VERSION.SDK_INT >= 11;
    /**
     * Kept so that a later call can cancel it; only the progress mode assigns it.
     */
    private ValueAnimator progressAnimator;

    public AnimatedDrawerArrowDrawable(Context context) {
        super(context);
    }

    /**
     * 根据当前状态播放动画。
     *
     * @param targetState 目标状态。
     * @param animateFrom 动画方式：0 直接设置，1 淡入，2 渐变进度。
     */
    @TargetApi(11)
    public final void animateToState(int targetState, int animateFrom) {
        // Any nonzero targetState counts as the arrow state (progress 1), and only 0 selects the
        // bars.
        float progress = 1.0f;
        if (animationSupported) {
            // A running progress animation would overwrite the state set below.
            if (progressAnimator != null) {
                progressAnimator.cancel();
            }
            switch (animateFrom) {
                case 0:
                    if (targetState == 0) {
                        progress = 0.0f;
                    }
                    setProgressAndMirror(progress);
                    return;
                case 1:
                    if (targetState == 0) {
                        progress = 0.0f;
                    }
                    setProgressAndMirror(progress);
                    // The property name drives setAlpha, from fully transparent to opaque over 400
                    // ms, while the glyph already shows its end state.
                    ObjectAnimator animator = ObjectAnimator.ofInt(this, "alpha", new int[] {0, 255}).setDuration(400);
                    animator.setInterpolator(Interpolators.DEFAULT_INTERPOLATOR);
                    animator.start();
                    return;
                case 2:
                    if (progressAnimator != null) {
                        progressAnimator.cancel();
                    }
                    float targetProgress;
                    // Starting from the current progress lets an interrupted transition continue
                    // from where it stopped instead of jumping.
                    float fraction = getProgress();
                    if (targetState == 0) {
                        targetProgress = 0.0f;
                    } else {
                        targetProgress = 1.0f;
                    }
                    progressAnimator = ValueAnimator.ofFloat(fraction, targetProgress);
                    // Duration scales with the distance still to travel: from 0.4 toward the arrow
                    // it is (1 - 0.4) * 350 = 210 ms, toward the bars 0.4 * 350 = 140 ms, and a
                    // full trip takes 350 ms.
                    if (targetState == 0) {
                        progress = fraction;
                    } else {
                        progress = 1.0F - fraction;
                    }
                    progressAnimator.setDuration((long) (progress * 350.0f));
                    progressAnimator.setInterpolator(Interpolators.DEFAULT_INTERPOLATOR);
                    progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public final void onAnimationUpdate(ValueAnimator animator) {
                            setProgressAndMirror(((Float) animator.getAnimatedValue()).floatValue());
                        }
                    });
                    progressAnimator.start();
                    return;
                // Modes other than 0 to 2 leave the drawable unchanged.
                default:
                    return;
            }
        }

        // Below API 11 the mode is ignored and the end state is set directly.
        if (targetState == 0) {
            progress = 0.0f;
        }

        setProgressAndMirror(progress);
    }

    /**
     * 根据进度显示
     * 
     * @param progress 当前动画执行进度。
     */
    public final void setProgressAndMirror(float progress) {
        // The mirror changes only at the exact endpoints, so values in between keep the mirror of
        // the state the animation began from, and the glyph does not flip mid-rotation.
        if (progress == 1.0f) {
            setVerticalMirror(true);
        } else if (progress == 0.0f) {
            setVerticalMirror(false);
        }

        setProgress(progress);
    }

    @Override
    public final void setAlpha(int alpha) {
        super.setAlpha(alpha);
        // Redraws after every alpha change so each frame of the fade in animateToState becomes
        // visible.
        invalidateSelf();
    }
}
