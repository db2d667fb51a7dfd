package com.rallanix.expand.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A frame whose children fill it and whose last child is a bottom panel. The panel shows only its
 * collapsed height at the bottom; a vertical drag on it pulls it up to the maximum height and back
 * down to the collapsed height. Taps still reach the children. Each ACTION_UP of a gesture that did
 * not start on the panel goes to the OnTouchUpListener (gestures on the panel are its own: row
 * clicks and drags).
 */
public class SlideBottomPanel extends FrameLayout {

    public interface OnTouchUpListener {
        void handleActionUp(MotionEvent event);
    }

    private final int mTouchSlop;
    private int mTitleHeight;   // collapsed visible height
    private int mMaxHeight;     // fully expanded height
    private int mVisibleHeight; // current visible height
    private float mDownX, mDownY, mLastY;
    private boolean mDownOnPanel, mDragging;
    private OnTouchUpListener mListener;

    public SlideBottomPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setDispalyTitleHight(int height) {
        mTitleHeight = height;
        mVisibleHeight = height;
        requestLayout();
    }

    public void setMaxHight(int height) {
        mMaxHeight = height;
    }

    public void setOnTouchUpListener(OnTouchUpListener listener) {
        mListener = listener;
    }

    private View panel() {
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        placePanel();
    }

    /** Puts the panel's top mVisibleHeight above the bottom edge. */
    private void placePanel() {
        View panel = panel();
        if (panel != null) {
            panel.offsetTopAndBottom(getHeight() - mVisibleHeight - panel.getTop());
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            View panel = panel();
            mDownX = ev.getX();
            mDownY = mLastY = ev.getY();
            mDragging = false;
            mDownOnPanel = panel != null && panel.getVisibility() == VISIBLE
                    && ev.getY() >= panel.getTop() + panel.getTranslationY();
        }
        boolean handled = super.dispatchTouchEvent(ev);
        if (ev.getActionMasked() == MotionEvent.ACTION_UP && !mDownOnPanel && mListener != null) {
            mListener.handleActionUp(ev);
        }
        return handled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && startDrag(ev);
    }

    /** A drag starts on the panel once the finger has moved mostly vertically past the touch slop. */
    private boolean startDrag(MotionEvent ev) {
        if (!mDragging && mDownOnPanel) {
            float dy = Math.abs(ev.getY() - mDownY);
            mDragging = dy > mTouchSlop && dy > Math.abs(ev.getX() - mDownX);
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (startDrag(ev)) {
                    int max = Math.max(mTitleHeight, mMaxHeight);
                    mVisibleHeight = (int) Math.max(mTitleHeight,
                            Math.min(max, mVisibleHeight + mLastY - ev.getY()));
                    mLastY = ev.getY();
                    placePanel();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
        }
        // Keeps the whole gesture here when no child took it, so its ACTION_UP arrives.
        return true;
    }
}
