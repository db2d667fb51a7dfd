/*
 * Draws a speech bubble: a filled rounded rectangle plus a triangular tail at its bottom corner,
 * on the left or right as chosen in the constructor. The padding on the tail side is cut off the
 * bounds to leave room for the tail, so setBounds builds the body rectangle that draw then uses,
 * and the padding setters rebuild it. Body and tail share one paint, so color, alpha and color
 * filter apply to both.
 */
package com.rallanix.expand.views;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * 气泡背景
 */
public class TalkBoxBackground extends Drawable {
    private Paint mPaint;
    private RectF mRectF;
    private int mLeftPadding = 0;
    private int mRightPadding = 0;
    private int mRadiusHight  = 0;
    private int mRadius = 0;
    private boolean mLeft = true;

    public TalkBoxBackground(boolean left) {
        this.mLeft = left;
        this.mPaint = new Paint();
        this.mPaint.setAntiAlias(true);
        this.mPaint.setStyle(Paint.Style.FILL);
        this.mPaint.setColor(Color.GREEN);
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        if (this.mLeft) {
            // Only the tail side loses its padding; the other side keeps the full bound.
            this.mRectF = new RectF((float)(left + this.mLeftPadding), (float)top, (float)right, (float)bottom);
        } else {
            this.mRectF = new RectF((float)left, (float)top, (float) (right - this.mRightPadding), (float)bottom);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        // Relies on setBounds having run, since mRectF is only created there.
        Path path = new Path();
        path.reset();
        if (this.mLeft) {
            canvas.drawRoundRect(this.mRectF, (float) this.mRadius, (float)this.mRadius, this.mPaint);
            // Tail triangle: from the bounds' left edge at the bottom, along to one radius inside
            // the body, then up by mRadiusHight. With bounds left 0, padding 20, radius 10,
            // mRadiusHight 15 and bottom 100, the corners are (0,100), (30,100) and (30,85).
            path.moveTo(this.mRectF.left - (float)this.mLeftPadding,this.mRectF.bottom);
            path.lineTo(this.mRectF.left + (float)this.mRadius,this.mRectF.bottom);
            path.lineTo(this.mRectF.left + (float)this.mRadius, this.mRectF.bottom - (float)this.mRadiusHight);
            path.close();
        } else {
            canvas.drawRoundRect(this.mRectF, (float) this.mRadius, (float)this.mRadius, this.mPaint);
            // Mirror of the left tail, starting one radius inside the body's right edge and
            // reaching out to the bounds' right edge.
            path.moveTo(this.mRectF.right - (float)this.mRadius,this.mRectF.bottom);
            path.lineTo(this.mRectF.right + (float)this.mRightPadding,this.mRectF.bottom);
            path.lineTo(this.mRectF.right - (float)this.mRadius,this.mRectF.bottom - (float)this.mRadiusHight);
            path.close();
        }

        canvas.drawPath(path, this.mPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        this.mPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        this.mPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Translucent, since everything outside the bubble stays transparent.
        return PixelFormat.TRANSLUCENT;
    }

    public void setMainLeftPadding(int left) {
        this.mLeftPadding = left;
        // The body rectangle is made again with the new padding.
        this.setBounds(this.getBounds());
        this.invalidateSelf();
    }

    public void setMainRightPadding(int right) {
        this.mRightPadding = right;
        this.setBounds(this.getBounds());
        this.invalidateSelf();
    }

    public void setMainRadius(int radius) {
        this.mRadius = radius;
        this.invalidateSelf();
    }

    public void setMainRadiusHight(int hight) {
        this.mRadiusHight = hight;
        this.invalidateSelf();
    }

    public void setMainBackgroundColor(int color) {
        this.mPaint.setColor(color);
    }
}
