package com.rallanix.expand.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * The three-bar menu icon that morphs into an arrow. The transformation offset runs 0..2:
 * 0 is the burger, 1 the arrow (pointing left), 2 the burger again. The whole icon turns half a
 * circle per unit of offset, so 1..2 carries on turning instead of reversing.
 */
public class MaterialMenuDrawable extends Drawable {

    public enum IconState { BURGER, ARROW }

    public enum AnimationState { BURGER_ARROW }

    /** The icon is laid out on a 24 x 24 grid (dp). */
    private static final float SIZE = 24f;
    /** Bar end points {x1, y1, x2, y2}: the burger, and the arrow pointing right before the turn. */
    private static final float[][] BURGER = {{3, 6, 21, 6}, {3, 12, 21, 12}, {3, 18, 21, 18}};
    private static final float[][] ARROW = {{12, 4, 20, 12}, {4, 12, 19, 12}, {12, 20, 20, 12}};

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] mLine = new float[4];
    private final float mDensity;
    private float mOffset;

    public MaterialMenuDrawable(Context context) {
        mDensity = context.getResources().getDisplayMetrics().density;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.WHITE);
        mPaint.setStrokeWidth(2 * mDensity);
    }

    public void setIconState(IconState state) {
        mOffset = state == IconState.ARROW ? 1f : 0f;
        invalidateSelf();
    }

    public void setTransformationOffset(AnimationState state, float offset) {
        mOffset = Math.max(0f, Math.min(2f, offset));
        invalidateSelf();
    }

    /** The current transformation offset: 0 burger, 1 arrow, 2 burger again. */
    public float getTransformationValue() {
        return mOffset;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // Drawn at 24dp, shrunk only when the bounds are smaller.
        float scale = Math.min(mDensity, Math.min(b.width(), b.height()) / SIZE);
        float left = b.exactCenterX() - SIZE / 2 * scale, top = b.exactCenterY() - SIZE / 2 * scale;
        float f = mOffset <= 1f ? mOffset : 2f - mOffset;
        canvas.save();
        canvas.rotate(mOffset * 180f, b.exactCenterX(), b.exactCenterY());
        for (int i = 0; i < 3; i++) {
            float[] p = mLine;
            for (int j = 0; j < 4; j++) {
                p[j] = (BURGER[i][j] + (ARROW[i][j] - BURGER[i][j]) * f) * scale + (j % 2 == 0 ? left : top);
            }
            canvas.drawLine(p[0], p[1], p[2], p[3], mPaint);
        }
        canvas.restore();
    }

    @Override
    public int getIntrinsicWidth() {
        return (int) (SIZE * mDensity);
    }

    @Override
    public int getIntrinsicHeight() {
        return (int) (SIZE * mDensity);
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
        return PixelFormat.TRANSLUCENT;
    }
}
