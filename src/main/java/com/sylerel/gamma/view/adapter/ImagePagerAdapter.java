/*
 * Pages a list of image Uris for a ViewPager, with one zoomable image view per page. Each page is
 * inflated from a layout, given its Uri, added to the container and returned as its own key. That
 * lets isViewFromObject compare by identity and lets destroyItem remove that same view. A tap on
 * any image finishes the hosting activity through ActivityFinishListener.
 */
package com.sylerel.gamma.view.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.sylerel.gamma_telstra.R;

import java.util.ArrayList;

public final class ImagePagerAdapter extends PagerAdapter {

    /**
     * Package-private so ActivityFinishListener can read it; it must be an Activity for a tap to
     * finish anything.
     */
    Context context;
    private ArrayList<Uri> uris;

    public ImagePagerAdapter(Context context, ArrayList<Uri> uris) {
        this.context = context;
        this.uris = uris;
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public final int getCount() {
        return uris.size();
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        final View view = LayoutInflater.from(context).inflate(R.layout.image_preview_item, container, false);
        final SubsamplingScaleImageView mImg = (SubsamplingScaleImageView) view.findViewById(R.id.img_preview);

        final Uri uri = uris.get(position);
        // A null entry throws before the page is added to the container.
        if (uri == null) {
            throw new NullPointerException("Uri must not be null");
        }
        mImg.setImage(ImageSource.uri(uri));
        mImg.setOnClickListener(new ActivityFinishListener(this));
        container.addView(view);
        return view;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        // The page object is cast to LinearLayout, so the inflated layout's root must be one.
        container.removeView((LinearLayout) object);
    }
}
