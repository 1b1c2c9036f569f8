/*
 * Paints a pill-shaped switch at the right padding edge, over the TextView's own text. A click
 * flips the on flag through toggleOn or toggleOff, and each of them redraws and informs the
 * listener.
 */
package com.torsazo.appstore.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.torsazo.appstore.R;

/**
 * 开关：文字在左，开关画在右边；点一下在开和关之间切换。
 * toggleOn/toggleOff 也通知监听者，所以初始状态要在设置监听之前给出。
 */
public class ToggleButton extends TextView {
    private boolean on;
    private OnToggleChangedListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();

    public ToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (on) {
                    toggleOff();
                } else {
                    toggleOn();
                }
            }
        });
    }

    public void toggleOn() {
        setToggle(true);
    }

    public void toggleOff() {
        setToggle(false);
    }

    private void setToggle(boolean on) {
        this.on = on;
        // The listener hears every call, even one that sets the state the toggle already had.
        invalidate();
        if (listener != null) {
            listener.onToggleChanged(on);
        }
    }

    public void setOnToggleChanged(OnToggleChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The track is half the view's height tall and twice that wide; for a 300 by 80 view with
        // 20 px of right padding it spans x 200..280 and y 20..60.
        float height = getHeight() / 2f;
        float right = getWidth() - getPaddingRight();
        float top = (getHeight() - height) / 2;
        track.set(right - 2 * height, top, right, top + height);
        paint.setColor(getResources().getColor(on ? R.color.toggle_on : R.color.toggle_off));
        // A corner radius of half the track height gives it round ends.
        canvas.drawRoundRect(track, height / 2, height / 2, paint);
        paint.setColor(Color.WHITE);
        // The white knob has a radius of 0.4 times the track height and sits at the right end when
        // on, the left end when off; in the example above that is x 260 or 220, radius 16.
        canvas.drawCircle(on ? track.right - height / 2 : track.left + height / 2, track.centerY(),
                height * 0.4f, paint);
    }

    public interface OnToggleChangedListener {
        void onToggleChanged(boolean on);
    }
}
