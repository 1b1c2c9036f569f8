/*
 * Builds a ViewPager in code, with no layout, over the URL list from the intent. The adapter
 * creates one FifeImageView per page when the pager asks for it and removes it when the pager
 * drops that page. The start page is set after the adapter, so the pager has pages to move to.
 */
package com.torsazo.appstore.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torsazo.appstore.ui.image.FifeImageView;

import java.util.ArrayList;

/**
 * Full-screen screenshots of an app, one per page. The "bigPicURLList" extra holds the picture
 * URLs and "num_id" the one to open at; a tap on a picture closes the screen.
 */
public class BigPictureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ArrayList<String> urls = getIntent().getStringArrayListExtra("bigPicURLList");
        ViewPager pager = new ViewPager(this);
        pager.setBackgroundColor(Color.BLACK);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // A missing extra gives zero pages, leaving a plain black screen.
                return urls == null ? 0 : urls.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the view itself as the page key, so an identity
                // comparison is enough.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                FifeImageView image = new FifeImageView(BigPictureActivity.this);
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                image.setImage(urls.get(position), true);
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                // The pager shows only views added to its container, and destroyItem removes the
                // same view.
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        // The start index defaults to 0, and ViewPager clamps an index past the last page to the
        // last page.
        pager.setCurrentItem(getIntent().getIntExtra("num_id", 0));
        setContentView(pager);
    }
}
