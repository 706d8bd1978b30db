/*
 * Draws the image into an offscreen layer, then draws the background over it as a mask with
 * DST_IN. Only the image pixels that lie under opaque parts of the nine-patch stay visible.
 * Restoring the layer composites the masked result onto the real canvas.
 */
package com.sylerel.gamma.view.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class MaskedImageView extends AppCompatImageView {
    public MaskedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaskedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void draw(Canvas canvas) {
        RectF bounds = new RectF();
        Paint paint = new Paint();
        paint.setFlags(31);
        bounds.set(0.0F, 0.0F, getWidth(), getHeight());
        int saveCount;
        // From Lollipop on, the two-argument saveLayer is used; older versions use the overload
        // that takes ALL_SAVE_FLAG.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            saveCount = canvas.saveLayer(bounds, paint);
        } else {
            saveCount = canvas.saveLayer(bounds, null, Canvas.ALL_SAVE_FLAG);
        }

        // super.draw paints the view into the layer, including its background.
        super.draw(canvas);
        // Use the nine-patch background as a mask for the drawn image
        if (getBackground() != null) {
            // The background has to be a NinePatchDrawable; any other drawable makes this cast
            // throw ClassCastException.
            NinePatchDrawable mask = (NinePatchDrawable) getBackground();
            // DST_IN keeps what is already in the layer, scaled by the mask's alpha, so
            // transparent mask areas clear the image.
            mask.getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            mask.draw(canvas);
        }

        canvas.restoreToCount(saveCount);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        // invalidate makes the view redraw so the mask is applied to the new bitmap.
        invalidate();
    }
}
