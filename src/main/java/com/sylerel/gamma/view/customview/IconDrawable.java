/*
 * Draws one character from a string resource as a square icon, using a font loaded from the app's
 * assets, at a size given in density-independent units. The constructor converts the size to
 * pixels once and builds a single Paint with all settings fixed. draw, setAlpha and setColorFilter
 * then share that Paint. Builder supplies defaults and calls the constructor.
 */
package com.sylerel.gamma.view.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public final class IconDrawable extends Drawable {
    private final float shadowDx;
    private final float shadowDy;
    private final float shadowRadius;
    private final float textSize;
    private final int iconSize;
    private final int iconSizeWidth;
    private final Context context;
    private final Paint paint;
    private final int color;
    private final int shadowColor;
    private final int textResId;
    private final boolean antiAlias;
    private final boolean fakeBold;

    public IconDrawable(int textRes,
                        int size,
                        int color,
                        boolean antiAlias,
                        boolean fakeBold,
                        float shadowRadius,
                        float shadowDx,
                        float shadowDy,
                        int shadowColor,
                        Context context) {
        super();
        this.context = context;
        this.textResId = textRes;

        // The glyph is drawn at 88% of the box size, leaving room inside the box: with size 32 at
        // a scale of 2, the box is 64 px and the text size 56.32 px.
        this.textSize = toPixels(size) * 0.88F;
        this.iconSize = toPixels(size);
        // Width and height come from the same conversion, so the icon is always square.
        this.iconSizeWidth = toPixels(size);
        this.color = color;
        this.antiAlias = antiAlias;
        this.fakeBold = fakeBold;
        this.shadowRadius = shadowRadius;
        this.shadowDx = shadowDx;
        this.shadowDy = shadowDy;
        this.shadowColor = shadowColor;

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(this.color);
        paint.setTextSize(this.textSize);
        paint.setTypeface(Typeface.createFromAsset(this.context.getAssets(), "fontawesome-webfont.ttf"));
        paint.setAntiAlias(this.antiAlias);
        paint.setFakeBoldText(this.fakeBold);
        // A radius of 0, the Builder's default, removes the shadow layer, so no shadow is drawn
        // unless a radius is given.
        paint.setShadowLayer(this.shadowRadius, this.shadowDx, this.shadowDy, this.shadowColor);

        this.paint = paint;
    }

    /**
     * Scales by the screen's physical horizontal dpi against Android's 160 dpi baseline, not by
     * the density bucket. An xdpi of 320 turns 32 into 64, and an xdpi of 240 turns 32 into 48
     * after rounding.
     */
    private int toPixels(int dp) {

        float dpi = this.context.getResources().getDisplayMetrics().xdpi;
        float scale = dpi / 160.0F;
        return Math.round(dp * scale);
    }

    @Override
    public final void draw(Canvas canvas) {
        // With center alignment, x is the horizontal middle of the box. y is the text baseline,
        // placed one text size below the canvas origin rather than measured from the drawable's
        // bounds.
        float x = iconSizeWidth / 2.0F;
        float y = textSize;
        // The string is looked up on every draw, so the icon follows the current value of the
        // resource.
        String text = context.getResources().getString(textResId);
        canvas.drawText(text, x, y, paint);
    }

    @Override
    public final int getIntrinsicHeight() {
        return iconSize;
    }

    @Override
    public final int getIntrinsicWidth() {
        return iconSizeWidth;
    }

    @Override
    public final int getOpacity() {
        // Reported as translucent because the glyph covers only part of the box and the rest stays
        // transparent.
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Alpha and color filter change the shared Paint and take effect on the next draw.
     */
    @Override
    public final void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public final void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    public static final class Builder {
        public int size;
        public int color;
        private boolean antiAlias;
        private boolean fakeBold;
        private float shadowRadius;
        private float shadowDx;
        private float shadowDy;
        private int shadowColor;
        private Context context;
        private int glyphRes;

        /**
         * Defaults are size 32, gray, anti-aliased and fake bold, with a white shadow of radius 0
         * that draws nothing.
         */
        public Builder(Context context, int glyphRes) {
            this.size = 32;
            this.color = Color.GRAY;
            this.antiAlias = true;
            this.fakeBold = true;

            this.shadowRadius = 0F;
            this.shadowDx = 0F;
            this.shadowDy = 0F;
            this.shadowColor = Color.WHITE;

            this.context = context;
            this.glyphRes = glyphRes;
        }

        public final IconDrawable build() {
            return new IconDrawable(this.glyphRes, this.size, this.color, this.antiAlias, this.fakeBold, this.shadowRadius, this.shadowDx, this.shadowDy, this.shadowColor, this.context);
        }
    }

}
