package com.rallanix.expand.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * The pull-to-refresh circle: a white disc holding a ring arc in the scheme colour. While pulling,
 * the arc runs from start to end (fractions of a turn, clockwise from the top) with an arrow head
 * at its end; between startRequest() and finishRequest() a three-quarter arc spins.
 */
public class CircleProgressBar extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRing = new RectF();
    private final Path mArrow = new Path();
    private final ValueAnimator mSpin;
    private int mColor = Color.BLUE;
    private float mStart, mEnd, mArrowScale;
    private boolean mShowArrow;
    private boolean mRequesting;

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSpin = ValueAnimator.ofFloat(0f, 1f);
        mSpin.setDuration(1000);
        mSpin.setRepeatCount(ValueAnimator.INFINITE);
        mSpin.setInterpolator(new LinearInterpolator());
        mSpin.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                invalidate();
            }
        });
    }

    /** Only the first colour is used. */
    public void setColorSchemeColors(int... colors) {
        if (colors.length > 0) {
            mColor = colors[0];
            invalidate();
        }
    }

    public boolean isRequesting() {
        return mRequesting;
    }

    public void startRequest() {
        mRequesting = true;
        mSpin.start();
    }

    public void finishRequest() {
        mRequesting = false;
        mSpin.cancel();
        invalidate();
    }

    public void showArrow(boolean show) {
        mShowArrow = show;
        invalidate();
    }

    public void setCircleProgress(float start, float end, float arrowScale) {
        mStart = start;
        mEnd = end;
        mArrowScale = arrowScale;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, r, mPaint);

        // Proportions of SwipeRefreshLayout's 40dp circle: ring radius 8.75dp, stroke 2.5dp.
        float ring = r * 0.4375f;
        mRing.set(cx - ring, cy - ring, cx + ring, cy + ring);
        float start, sweep;
        if (mRequesting) {
            start = mSpin.getAnimatedFraction() * 360f;
            sweep = 270f;
        } else {
            start = mStart * 360f;
            sweep = (mEnd - mStart) * 360f;
        }
        mPaint.setColor(mColor);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(r * 0.125f);
        canvas.drawArc(mRing, start - 90f, sweep, false, mPaint);

        if (mShowArrow && !mRequesting && mArrowScale > 0) {
            // Rotated so the arc's end is at the top; the head straddles the ring, pointing clockwise.
            float half = r * 0.25f * mArrowScale, length = r * 0.25f * mArrowScale;
            canvas.save();
            canvas.rotate(start + sweep, cx, cy);
            mArrow.reset();
            mArrow.moveTo(cx, cy - ring - half);
            mArrow.lineTo(cx, cy - ring + half);
            mArrow.lineTo(cx + length, cy - ring);
            mArrow.close();
            mPaint.setStyle(Paint.Style.FILL);
            canvas.drawPath(mArrow, mPaint);
            canvas.restore();
        }
    }
}
