/*
 * Draws a pie chart on top of the image from message status counts. There are four wedges, in the
 * order sending, sent, delivered, read, each coloured from a resource and sized by its share of
 * total. Callers set the public counts and total. draw insets the pie rectangle by a margin that
 * depends on screen density. drawSegment chains the wedges so each one starts where the previous
 * one ended, beginning at the top.
 */
package com.sylerel.gamma.view.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.sylerel.gamma_telstra.R;

public class StatusPie extends AppCompatImageView {
    /**
     * total is the denominator for every wedge. When it is 0, every wedge has zero sweep, so no
     * pie is drawn.
     */
    public int total = 0;
    public int sendingCount = 0;
    public int sentCount = 0;
    public int deliveredCount = 0;
    public int readCount = 0;
    private Context context;
    private Paint paint = null;
    /**
     * Inset values are in pixels. defaultInset applies to any density not matched in draw.
     */
    private int defaultInset = 15;
    private int insetXhdpi = 10;
    private int insetHdpi = 7;
    private int insetMdpi = 5;
    private int insetLdpi = 3;

    public StatusPie(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        this.initPaint();
    }

    public StatusPie(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.context = context;

        this.initPaint();
    }

    // Draws one pie slice after the given offset and returns the offset for the next slice
    private int drawSegment(Canvas canvas, int offsetPortion, int segmentPortion, int color, RectF ring) {
        this.paint.setColor(color);
        // Integer maths, offset by −90 so the pie starts at the top. For example, with total 10
        // and offset 3: 3 × 360 / 10 = 108, minus 90 gives 18. With total 7, one wedge sweeps 51
        // degrees rather than 51.43, so the wedges may not close the full circle.
        int startAngle = (this.total == 0 ? 0 : offsetPortion * 360 / this.total) - 90;
        float sweepAngle = (this.total == 0 ? 0 : segmentPortion * 360 / this.total);

        // useCenter is true, so each arc is filled as a wedge reaching the centre.
        canvas.drawArc(ring, startAngle, sweepAngle, true, this.paint);

        return offsetPortion + segmentPortion;
    }

    private void initPaint() {
        this.paint = new Paint();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        int offset = 0;
        int width = this.getWidth();
        int height = this.getHeight();
        int inset = this.defaultInset;
        float density = getResources().getDisplayMetrics().density;

        // These are exact float comparisons. Densities such as 3.0, or any other unlisted value,
        // keep defaultInset.
        if (density == 0.75) {
            inset = this.insetLdpi;
        } else if (density == 1.0) {
            inset = this.insetMdpi;
        } else if (density == 1.5) {
            inset = this.insetHdpi;
        } else if (density == 2.0) {
            inset = this.insetXhdpi;
        }

        RectF ring = new RectF(inset, inset, width - inset, height - inset);

        offset = this.drawSegment(canvas, offset, this.sendingCount, ContextCompat.getColor(this.context, R.color.status_sending), ring);
        offset = this.drawSegment(canvas, offset, this.sentCount, ContextCompat.getColor(this.context, R.color.status_sent), ring);
        offset = this.drawSegment(canvas, offset, this.deliveredCount, ContextCompat.getColor(this.context, R.color.status_delivered), ring);
        // The offset returned by the last wedge is not needed.
        this.drawSegment(canvas, offset, this.readCount, ContextCompat.getColor(this.context, R.color.status_read), ring);
    }
}
