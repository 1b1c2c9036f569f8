// Stand-in for the image-slider library's BaseSliderView (the app calls SliderLayout.setSliderList,
// which the published library lacks). One slide: a subclass builds its view, and a tap on it is
// passed to the slide's OnSliderClickListener.
package com.daimajia.slider.library.SliderTypes;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

public abstract class BaseSliderView {

    protected Context mContext;
    private OnSliderClickListener onSliderClickListener;

    protected BaseSliderView(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public BaseSliderView setOnSliderClickListener(OnSliderClickListener listener) {
        onSliderClickListener = listener;
        return this;
    }

    /**
     * Makes a tap on the slide's view reach the click listener. The subclass loads the image.
     */
    protected void bindEventAndShow(View v, ImageView targetImageView) {
        // targetImageView is ignored here; the library's bindEventAndShow also loads the slide's
        // image into it with Picasso.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onSliderClickListener != null) {
                    onSliderClickListener.onSliderClick(BaseSliderView.this);
                }
            }
        });
    }

    public abstract View getView();

    public interface OnSliderClickListener {
        void onSliderClick(BaseSliderView slider);
    }
}
