package com.sylerel.gamma.util;

import android.support.v4.view.ViewPropertyAnimatorListener;
import android.view.View;

final class VisibilityAnimatorListener implements ViewPropertyAnimatorListener {

    @Override
    public final void onAnimationCancel(View v) {
    }

    @Override
    public final void onAnimationEnd(View v) {
        // Alpha is restored so the view is fully opaque the next time it is shown.
        v.setVisibility(View.GONE);
        v.setAlpha(1.0f);
        v.setDrawingCacheEnabled(false);
    }

    @Override
    public final void onAnimationStart(View v) {
        // The drawing cache stays on only for the length of the animation and is turned off again
        // at the end.
        v.setDrawingCacheEnabled(true);
    }
}
