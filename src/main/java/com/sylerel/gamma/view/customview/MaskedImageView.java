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

/**
 * An image view clipped to the shape of its nine-patch background. A background of any other type
 * fails the cast in draw.
 */
public class MaskedImageView extends AppCompatImageView {
    public MaskedImageView(Context paramContext, AttributeSet paramAttributeSet) {
        super(paramContext, paramAttributeSet);
    }

    public MaskedImageView(Context paramContext, AttributeSet paramAttributeSet, int paramInt) {
        super(paramContext, paramAttributeSet, paramInt);
    }

    @Override
    public void draw(Canvas paramCanvas) {
        RectF localRectF = new RectF();
        Paint localPaint = new Paint();
        localPaint.setFlags(31);
        localRectF.set(0.0F, 0.0F, getWidth(), getHeight());
        // Drawing goes into an offscreen layer so that DST_IN masks only this view and not what
        // lies beneath it. The two-argument saveLayer overload needs API 21.
        int i;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            i = paramCanvas.saveLayer(localRectF, localPaint);
        } else {
            i = paramCanvas.saveLayer(localRectF, null, Canvas.ALL_SAVE_FLAG);
        }

        super.draw(paramCanvas);
        // Use the nine-patch background as a mask for the drawn image
        if (getBackground() != null) {
            NinePatchDrawable localNinePatchDrawable = (NinePatchDrawable) getBackground();
            localNinePatchDrawable.getPaint().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            localNinePatchDrawable.draw(paramCanvas);
        }

        // Composites the masked layer back onto the canvas.
        paramCanvas.restoreToCount(i);
    }

    @Override
    public void setImageBitmap(Bitmap paramBitmap) {
        super.setImageBitmap(paramBitmap);
        // Redraws so that the new bitmap gets masked.
        invalidate();
    }
}
