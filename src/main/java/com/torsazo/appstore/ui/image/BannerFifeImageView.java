/*
 * A FifeImageView for banners that adds nothing beyond the XML constructor.
 */
package com.torsazo.appstore.ui.image;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Image view of a banner picture.
 */
public class BannerFifeImageView extends FifeImageView {

    public BannerFifeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
