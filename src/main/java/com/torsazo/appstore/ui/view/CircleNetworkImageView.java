/*
 * Clips the network image to the largest circle centred in the view, and the clip is set before
 * the image draws.
 */
package com.torsazo.appstore.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import com.torsazo.appstore.ui.image.FifeImageView;

/**
 * Network image shown inside a circle, for user avatars.
 */
public class CircleNetworkImageView extends FifeImageView {
    private final Path clip = new Path();

    public CircleNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        clip.reset();
        // For a 100 by 80 px view the circle is centred at (50, 40) with radius 40, so the ends of
        // the longer sides are cut off.
        clip.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f,
                Path.Direction.CW);
        canvas.clipPath(clip);
        super.onDraw(canvas);
    }
}
