/*
 * Builds one banner slide for the slider library. getView inflates the gallery item, lets the base
 * class bind its events, and loads the image from the node's summary. A click opens the banner
 * through the navigator and logs usage, but only for the first two positions.
 */
package com.torsazo.appstore.ui.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.torsazo.appstore.R;
import com.torsazo.appstore.analytics.UsageTracker;
import com.torsazo.appstore.entity.Badge;
import com.torsazo.appstore.entity.Node;
import com.torsazo.appstore.navigationmanager.NavigationManager;
import com.torsazo.appstore.ui.image.BannerFifeImageView;

public class RecommendBannerSlider extends BaseSliderView implements BaseSliderView.OnSliderClickListener{
    
    Node banner;
    NavigationManager navigator;
    int position;
    /**
     * Registers itself as the click listener, so onSliderClick handles every tap on this slide.
     */
    public RecommendBannerSlider(Context context, Node appInfo, NavigationManager navigator,int position) {
        super(context);
        this.navigator = navigator;
        banner = appInfo;
        setOnSliderClickListener(this);
        this.position = position;
    }


    @Override
    public View getView() {
        View v = LayoutInflater.from(this.getContext())
                .inflate(R.layout.recommend_gallery_item, null);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        v.setLayoutParams(params);
        BannerFifeImageView imageView = (BannerFifeImageView) v.findViewById(R.id.gallery_image);
        bindEventAndShow(v, imageView);
        String imageUrl = banner.getSummary();
        // The image view is tagged with its URL before loading.
        imageView.setTag(imageUrl);
        imageView.setImage(imageUrl, true);
        return v;
    }

    @Override
    public void onSliderClick(BaseSliderView slider) {
        // The node must be a Badge, or this cast throws ClassCastException.
        navigator.openBanner((Badge)banner);
        // Positions 0 and 1 each log their own banner event; later positions log nothing.
        if(position == 0){
            UsageTracker.logBanner1(mContext.getApplicationContext());
        }else if(1 == position){
            UsageTracker.logBanner2(mContext.getApplicationContext());
        }
    
    }

}
