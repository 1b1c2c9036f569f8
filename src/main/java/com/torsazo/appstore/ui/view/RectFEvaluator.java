/*
 * Interpolates each edge linearly into a new RectF, leaving start and end untouched; fraction 0.5
 * with left going from 0 to 100 gives 50, and fractions past 1 extrapolate.
 */
package com.torsazo.appstore.ui.view;

import android.animation.TypeEvaluator;
import android.graphics.RectF;

/**
 * Animates a RectF by moving each edge from its start to its end value.
 */
public class RectFEvaluator implements TypeEvaluator<RectF> {

    @Override
    public RectF evaluate(float fraction, RectF start, RectF end) {
        return new RectF(start.left + (end.left - start.left) * fraction,
                start.top + (end.top - start.top) * fraction,
                start.right + (end.right - start.right) * fraction,
                start.bottom + (end.bottom - start.bottom) * fraction);
    }
}
