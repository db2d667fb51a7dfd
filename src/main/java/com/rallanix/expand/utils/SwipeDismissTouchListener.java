package com.rallanix.expand.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;

/**
 * Swipe to dismiss for the rows of a ListView. It is fed the list's touch events (list
 * coordinates). A horizontal drag of more than the touch slop, started on a row, becomes a
 * swipe: the row follows the finger and fades toward the minimum alpha. Let go past half the row
 * width (or flung sideways), the row slides off and fades to the minimum alpha over the
 * animation time; then {@link OnDismissCallback#onDismiss} gets that one position and the row
 * view is reset (the callback removes the item). Let go earlier, the row slides back and
 * {@link OnCancelSwipe} is called. A row that the {@link DismissableManager} refuses does not
 * move; {@link OnCancelSwipe} is called as soon as the swipe is recognised.
 * Positions are adapter positions (headers not counted).
 */
public class SwipeDismissTouchListener implements View.OnTouchListener, ListViewWrapperSetter {

    /**
     * Called for a swipe that does not dismiss its row: refused, let go too early, or cancelled.
     */
    public interface OnCancelSwipe {
        void onCancelSwipe(View view, int position);
    }

    private final OnDismissCallback mCallback;
    private ListViewWrapper mWrapper;
    private DismissableManager mDismissableManager;
    private OnCancelSwipe mOnCancelSwipe;
    private long mAnimationTime;
    private float mMinimumAlpha;
    private int mSlop;
    private int mMinFlingVelocity;

    // The gesture in progress
    private View mView;
    private int mPosition;
    private boolean mDismissable;
    private float mDownX;
    private float mDownY;
    private boolean mSwiping;
    private boolean mVertical;
    private VelocityTracker mVelocityTracker;

    public SwipeDismissTouchListener(@NonNull OnDismissCallback callback) {
        mCallback = callback;
    }

    @Override
    public void setListViewWrapper(@NonNull ListViewWrapper listViewWrapper) {
        mWrapper = listViewWrapper;
        ViewConfiguration vc = ViewConfiguration.get(listViewWrapper.getListView().getContext());
        mSlop = vc.getScaledTouchSlop();
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
    }

    /**
     * Null lets every row be dismissed.
     */
    public void setDismissableManager(@Nullable DismissableManager dismissableManager) {
        mDismissableManager = dismissableManager;
    }

    public void setOnCancelSwipe(@Nullable OnCancelSwipe onCancelSwipe) {
        mOnCancelSwipe = onCancelSwipe;
    }

    public void setAnimationTime(long animationTime) {
        mAnimationTime = animationTime;
    }

    public void setMinimumAlpha(float minimumAlpha) {
        mMinimumAlpha = minimumAlpha;
    }

    /**
     * Whether the gesture in progress is a swipe (a refused one included).
     */
    public boolean isSwiping() {
        return mSwiping;
    }

    /**
     * Returns true when the event belongs to a swipe, so the list should not handle it itself.
     */
    @Override
    public boolean onTouch(View view, @NonNull MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                onDown(event);
                return false;
            case MotionEvent.ACTION_MOVE:
                return onMove(event);
            case MotionEvent.ACTION_UP:
                return onUp(event, false);
            case MotionEvent.ACTION_CANCEL:
                return onUp(event, true);
            default:
                return mSwiping;
        }
    }

    private void onDown(MotionEvent event) {
        reset();
        mDownX = event.getX();
        mDownY = event.getY();
        for (int i = 0; i < mWrapper.getChildCount(); i++) {
            View child = mWrapper.getChildAt(i);
            if (mDownX >= child.getLeft() && mDownX < child.getRight()
                    && mDownY >= child.getTop() && mDownY < child.getBottom()) {
                int listPosition = mWrapper.getFirstVisiblePosition() + i;
                int position = listPosition - mWrapper.getHeaderViewsCount();
                if (position >= 0) {
                    mView = child;
                    mPosition = position;
                    mDismissable = mDismissableManager == null
                            || mDismissableManager.isDismissable(mWrapper.getAdapter().getItemId(listPosition), position);
                    mVelocityTracker = VelocityTracker.obtain();
                    mVelocityTracker.addMovement(event);
                }
                break;
            }
        }
    }

    private boolean onMove(MotionEvent event) {
        if (mView == null || mVertical) {
            return false;
        }
        mVelocityTracker.addMovement(event);
        float dx = event.getX() - mDownX;
        float dy = event.getY() - mDownY;
        if (!mSwiping) {
            if (Math.abs(dx) > mSlop && Math.abs(dx) > Math.abs(dy)) {
                mSwiping = true;
                ViewParent parent = mWrapper.getListView().getParent();
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                if (!mDismissable) {
                    cancelSwipe(mView, mPosition);
                }
            } else if (Math.abs(dy) > mSlop) {
                mVertical = true;
                return false;
            }
        }
        if (mSwiping && mDismissable) {
            mView.setTranslationX(dx);
            mView.setAlpha(1 - (1 - mMinimumAlpha) * Math.min(1f, Math.abs(dx) / mView.getWidth()));
        }
        return mSwiping;
    }

    private boolean onUp(MotionEvent event, boolean cancelled) {
        if (!mSwiping) {
            reset();
            return false;
        }
        if (mDismissable) {
            boolean dismiss = false;
            float dx = event.getX() - mDownX;
            if (!cancelled) {
                mVelocityTracker.addMovement(event);
                mVelocityTracker.computeCurrentVelocity(1000);
                float vx = mVelocityTracker.getXVelocity();
                float vy = mVelocityTracker.getYVelocity();
                dismiss = Math.abs(dx) > mView.getWidth() / 2f
                        || (Math.abs(vx) >= mMinFlingVelocity && Math.abs(vx) > Math.abs(vy) && (vx < 0) == (dx < 0));
            }
            if (dismiss) {
                dismiss(mView, mPosition, dx < 0 ? -mView.getWidth() : mView.getWidth());
            } else {
                animate(mView, 0, 1, null);
                cancelSwipe(mView, mPosition);
            }
        }
        reset();
        return true;
    }

    private void dismiss(final View view, final int position, float translationX) {
        animate(view, translationX, mMinimumAlpha, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mCallback.onDismiss(mWrapper.getListView(), new int[]{position});
                view.setTranslationX(0);
                view.setAlpha(1);
            }
        });
    }

    private void animate(View view, float translationX, float alpha, @Nullable Animator.AnimatorListener listener) {
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.TRANSLATION_X, translationX),
                PropertyValuesHolder.ofFloat(View.ALPHA, alpha));
        animator.setDuration(mAnimationTime);
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.start();
    }

    private void cancelSwipe(View view, int position) {
        if (mOnCancelSwipe != null) {
            mOnCancelSwipe.onCancelSwipe(view, position);
        }
    }

    private void reset() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
        mView = null;
        mSwiping = false;
        mVertical = false;
    }
}
