/*
 * Draws a disc in a settable colour, sized and centred from the drawable's bounds; every setter
 * changes the shared paint and then asks for a redraw.
 */
package com.rallanix.expand.views;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A filled, antialiased disc in the paint colour, centred in the bounds (the small "new" dot).
 */
public class CircleBackground extends Drawable {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleBackground() {
        mPaint.setStyle(Paint.Style.FILL);
    }

    public void setPaintColor(int color) {
        mPaint.setColor(color);
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // The radius is half the shorter side, so the disc always fits: bounds of 40 x 20 px give
        // a radius of 10 px around the centre.
        canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), Math.min(b.width(), b.height()) / 2f, mPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the pixels outside the disc stay undrawn.
        return PixelFormat.TRANSLUCENT;
    }
}
