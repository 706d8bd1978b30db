/*
 * Finishes the image pager's context, cast to an Activity, on click; a context that is not an
 * Activity makes the cast throw.
 */
package com.sylerel.gamma.view.adapter;

import android.app.Activity;
import android.view.View;

final class ActivityFinishListener implements View.OnClickListener {

    final ImagePagerAdapter adapter;

    ActivityFinishListener(ImagePagerAdapter imagePagerAdapter) {
        adapter = imagePagerAdapter;
    }

    @Override
    public final void onClick(View v) {
        ((Activity) adapter.context).finish();
    }
}
