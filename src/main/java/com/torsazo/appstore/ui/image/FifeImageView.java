/*
 * Wraps Picasso loading for one ImageView. Every load first cancels the request still pending for
 * this view, so a picture for an older URL does not land on a reused view. The default drawable
 * serves as the placeholder, the error image and the image for an empty URL. The listener hears
 * only successful loads.
 */
package com.torsazo.appstore.ui.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

/**
 * ImageView that loads its picture from a URL through Picasso and shows the default drawable until
 * then (or for good when there is no URL).
 */
public class FifeImageView extends ImageView {
    /**
     * Set it before setImage, which reads it when called. If it is null, setImage uses no
     * placeholder or error image.
     */
    private Drawable defaultDrawable;
    private ImageLoadListener loadListener;

    public FifeImageView(Context context) {
        super(context);
    }

    public FifeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDefaultDrawable(Drawable drawable) {
        this.defaultDrawable = drawable;
    }

    public void setLoadListener(ImageLoadListener listener) {
        this.loadListener = listener;
    }

    /**
     * @param fadeIn whether the loaded picture fades in over the default one
     */
    public void setImage(String url, boolean fadeIn) {
        Picasso.with(getContext()).cancelRequest(this);
        if (TextUtils.isEmpty(url)) {
            setImageDrawable(defaultDrawable);
            return;
        }
        // Requests are tagged with the Context, so they can be paused or cancelled together by
        // that tag.
        RequestCreator request = Picasso.with(getContext()).load(url).tag(getContext());
        if (defaultDrawable != null) {
            request.placeholder(defaultDrawable).error(defaultDrawable);
        }
        if (!fadeIn) {
            request.noFade();
        }
        request.into(this, new Callback() {
            @Override
            public void onSuccess() {
                if (loadListener != null) {
                    // Both listener methods fire together as soon as Picasso reports success,
                    // whether or not fading is on.
                    loadListener.onLoaded(FifeImageView.this);
                    loadListener.onLoadedAndFadedIn(FifeImageView.this);
                }
            }

            @Override
            public void onError() {
            }
        });
    }

    /**
     * Shows a picture already at hand; a pending load for this view is dropped.
     */
    public void setLocalImageBitmap(Bitmap bitmap) {
        Picasso.with(getContext()).cancelRequest(this);
        setImageBitmap(bitmap);
    }

    /**
     * Drops the loaded picture (and any pending load) for the default drawable.
     */
    public void clearImage() {
        Picasso.with(getContext()).cancelRequest(this);
        setImageDrawable(defaultDrawable);
    }

    public interface ImageLoadListener {
        void onLoaded(FifeImageView view);

        void onLoadedAndFadedIn(FifeImageView view);
    }
}
