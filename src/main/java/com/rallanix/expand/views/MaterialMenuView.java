/*
 * Hosts one menu drawable and keeps it in step with the view. Offset changes pass through to the
 * drawable. Measuring asks for the drawable's intrinsic size plus padding. Each draw fits the
 * drawable into the padded area.
 */
package com.rallanix.expand.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows one MaterialMenuDrawable inside its padding.
 */
public class MaterialMenuView extends View {
    private final MaterialMenuDrawable mDrawable;

    public MaterialMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDrawable = new MaterialMenuDrawable(context);
        // With this view as callback, the drawable's invalidateSelf calls reach this view.
        mDrawable.setCallback(this);
    }

    public MaterialMenuDrawable getDrawable() {
        return mDrawable;
    }

    public void setTransformationOffset(MaterialMenuDrawable.AnimationState state, float offset) {
        mDrawable.setTransformationOffset(state, offset);
        invalidate();
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Invalidations from the drawable are accepted only for drawables this method recognises,
        // so dropping this check would leave its redraw requests ignored.
        return who == mDrawable || super.verifyDrawable(who);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The wanted size is 24dp plus padding; resolveSize lets an exact or at-most parent
        // constraint override it.
        setMeasuredDimension(
                resolveSize(mDrawable.getIntrinsicWidth() + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(mDrawable.getIntrinsicHeight() + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Bounds are reset on every draw so they follow size and padding changes.
        mDrawable.setBounds(getPaddingLeft(), getPaddingTop(),
                getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        mDrawable.draw(canvas);
    }
}
