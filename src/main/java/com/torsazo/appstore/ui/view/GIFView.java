/*
 * Plays a raw GIF resource once, stretched over the view, and then holds near its last frame. The
 * Movie is decoded when the view is built and onMeasure sets the height to two thirds of the
 * width. onDraw picks the frame from the time since the first draw and keeps redrawing until the
 * end.
 */
package com.torsazo.appstore.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.InputStream;

import com.torsazo.appstore.R;

public class GIFView extends View {

    public Movie mMovie;

    /**
     * Uptime in milliseconds at the first draw. 0 means not started, so setting it back to 0
     * restarts the timing on the next draw.
     */
    public long movieStart;

    private int relTime;

    public GIFView(Context context) {
        super(context);
        initializeView();
    }


    public GIFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeView();
    }


    public GIFView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initializeView();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is exactly two thirds of the width, using integer division. A width of 301
        // gives 602 / 3 = 200.
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(Math.round(
                        MeasureSpec.getSize(widthMeasureSpec) * 2 / 3),
                        MeasureSpec.EXACTLY));
    }


    private void initializeView() {
        InputStream is = getContext().getResources().openRawResource(
                com.torsazo.appstore.R.raw.version_select_buttom_anim);
        mMovie = Movie.decodeStream(is);

    }


    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT);
        super.onDraw(canvas);
        long now = SystemClock.uptimeMillis();
        if (movieStart == 0) {
            movieStart = now;
        }
        if (mMovie != null) {
            relTime = (int) ((now - movieStart));

            // hold near the last frame once the animation has played
            if (relTime > mMovie.duration())
                relTime = mMovie.duration() - 10;
            mMovie.setTime(relTime);
            canvas.scale((float) this.getWidth() / (float) mMovie.width(),
                    (float) this.getHeight() / (float) mMovie.height());
            mMovie.draw(canvas, 0, 0);
            // For a 1000 ms movie, a draw at 1200 ms elapsed clamps to 990 and ends the redraw
            // loop.
            if (relTime != mMovie.duration() - 10) {
                invalidate();
            }
        }
    }
}
