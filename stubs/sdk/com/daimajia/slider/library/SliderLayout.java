// Stand-in for the image-slider library's SliderLayout (the app calls setSliderList, which the
// published library lacks). A ViewPager that shows one page per slide, swiped by hand.
package com.daimajia.slider.library;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.daimajia.slider.library.SliderTypes.BaseSliderView;

import java.util.ArrayList;
import java.util.List;

/**
 * This extends ViewPager directly, unlike the library's SliderLayout, a RelativeLayout that holds
 * its own pager and cycles its slides on a timer by default.
 */
public class SliderLayout extends ViewPager {

    private final List<BaseSliderView> sliders = new ArrayList<>();

    public SliderLayout(Context context) {
        super(context);
    }

    public SliderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Replaces the shown slides with the given ones, in order.
     */
    public void setSliderList(List<? extends BaseSliderView> list) {
        sliders.clear();
        if (list != null) {
            sliders.addAll(list);
        }
        setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return sliders.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View v = sliders.get(position).getView();
                container.addView(v);
                return v;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
    }
}
