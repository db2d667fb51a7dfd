package com.rallanix.expand.listview;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.rallanix.expand.utils.DismissableManager;
import com.rallanix.expand.utils.Insertable;
import com.rallanix.expand.utils.ListViewWrapper;
import com.rallanix.expand.utils.OnDismissCallback;
import com.rallanix.expand.utils.OnItemMovedListener;
import com.rallanix.expand.utils.Swappable;
import com.rallanix.expand.utils.SwipeDismissTouchListener;

/**
 * A ListView with drag and drop and swipe to dismiss. Its adapter implements {@link Swappable}
 * (for dragging) and {@link Insertable} (for {@link #insert}).
 * <p>
 * Drag and drop starts only through {@link #startDragging}, normally from a long press. From
 * then on the list takes the touch stream (also from a row's child that got the press): the
 * row follows the finger, and when the finger passes the middle of a neighbour row the two items
 * are swapped in the adapter. When the finger is lifted the row drops into its slot and, if the
 * item moved, {@link OnItemMovedListener#onItemMoved} is called once.
 * <p>
 * Swipe to dismiss is done by a {@link SwipeDismissTouchListener}; the first row (item id -1)
 * cannot be dismissed.
 */
public class DynamicListView extends ListView {

    /**
     * Refuses row 0 and any item with id -1.
     */
    private static final DismissableManager DEFAULT_DISMISSABLE_MANAGER = new DismissableManager() {
        @Override
        public boolean isDismissable(long id, int position) {
            return position != 0 && id != -1;
        }
    };

    private final ListViewWrapper mWrapper = new Wrapper();

    private SwipeDismissTouchListener mSwipeListener;
    private SwipeDismissTouchListener.OnCancelSwipe mOnCancelSwipe;
    private long mAnimationTime = 300;
    private float mMinimumAlpha;

    private boolean mDragEnabled;
    private OnItemMovedListener mOnItemMovedListener;
    private float mLastTouchY;
    private boolean mDragging;
    private int mOriginalPosition;
    private int mDragPosition;
    private int mDragStartTop;
    private float mDragStartY;
    private float mDragY;

    public DynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void enableDragAndDrop() {
        mDragEnabled = true;
    }

    public void enableSwipeToDismiss(@NonNull OnDismissCallback onDismissCallback) {
        mSwipeListener = new SwipeDismissTouchListener(onDismissCallback);
        mSwipeListener.setListViewWrapper(mWrapper);
        mSwipeListener.setDismissableManager(DEFAULT_DISMISSABLE_MANAGER);
        applySwipeSettings();
    }

    public void setOnCancelSwipe(@Nullable SwipeDismissTouchListener.OnCancelSwipe onCancelSwipe) {
        mOnCancelSwipe = onCancelSwipe;
        applySwipeSettings();
    }

    /**
     * How long a swiped row takes to slide off (or back), in ms.
     */
    public void setAnimationTime(long animationTime) {
        mAnimationTime = animationTime;
        applySwipeSettings();
    }

    /**
     * The alpha a dismissed row fades to.
     */
    public void setMinimumAlpha(float minimumAlpha) {
        mMinimumAlpha = minimumAlpha;
        applySwipeSettings();
    }

    private void applySwipeSettings() {
        if (mSwipeListener != null) {
            mSwipeListener.setOnCancelSwipe(mOnCancelSwipe);
            mSwipeListener.setAnimationTime(mAnimationTime);
            mSwipeListener.setMinimumAlpha(mMinimumAlpha);
        }
    }

    public void setOnItemMovedListener(@Nullable OnItemMovedListener onItemMovedListener) {
        mOnItemMovedListener = onItemMovedListener;
    }

    /**
     * Starts dragging the row at the given adapter position (headers not counted), if drag and
     * drop is enabled, the row is on screen and its item id is not -1. The drag follows the touch
     * in progress.
     */
    public void startDragging(int position) {
        if (!mDragEnabled || rowView(position) == null || innerAdapter().getItemId(position) == -1) {
            return;
        }
        mDragging = true;
        mOriginalPosition = position;
        mDragPosition = position;
        mDragStartTop = rowView(position).getTop();
        mDragStartY = mLastTouchY;
        mDragY = mLastTouchY;
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
        followFinger();
    }

    /**
     * Inserts the item at the given adapter position through the adapter's Insertable.
     */
    @SuppressWarnings("unchecked")
    public void insert(int index, Object item) {
        ((Insertable<Object>) innerAdapter()).add(index, item);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        mLastTouchY = ev.getY();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mDragging) {
            onDragEvent(ev);
            return true;
        }
        return onSwipeEvent(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mDragging) {
            onDragEvent(ev);
            return true;
        }
        return onSwipeEvent(ev) || super.onTouchEvent(ev);
    }

    /**
     * Hands the event to the swipe listener. When a swipe begins, the list's own press, long
     * press and click handling is cancelled.
     */
    private boolean onSwipeEvent(MotionEvent ev) {
        if (mSwipeListener == null) {
            return false;
        }
        boolean wasSwiping = mSwipeListener.isSwiping();
        boolean swiping = mSwipeListener.onTouch(this, ev);
        if (swiping && !wasSwiping) {
            MotionEvent cancel = MotionEvent.obtain(ev);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
        }
        return swiping;
    }

    private void onDragEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDragStartY = ev.getY();
                mDragY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                mDragY = ev.getY();
                swapWithNeighbours();
                followFinger();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopDragging();
                break;
        }
    }

    /**
     * Swaps the dragged item with its neighbour while the finger is past the neighbour's middle,
     * unless the neighbour's item id is -1.
     * The rows are laid out again after each swap, so the next check sees the new order.
     */
    private void swapWithNeighbours() {
        int count = innerAdapter().getCount();
        while (true) {
            int target;
            View below = mDragPosition + 1 < count ? rowView(mDragPosition + 1) : null;
            View above = mDragPosition > 0 ? rowView(mDragPosition - 1) : null;
            if (below != null && mDragY > (below.getTop() + below.getBottom()) / 2f) {
                target = mDragPosition + 1;
            } else if (above != null && mDragY < (above.getTop() + above.getBottom()) / 2f) {
                target = mDragPosition - 1;
            } else {
                return;
            }
            if (innerAdapter().getItemId(target) == -1) {
                return;
            }
            ((Swappable) innerAdapter()).swapItems(mDragPosition, target);
            mDragPosition = target;
            layoutChildren();
        }
    }

    /**
     * Moves the dragged item's row with the finger; every other row stays in its slot.
     */
    private void followFinger() {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setTranslationY(0);
            getChildAt(i).setTranslationZ(0);
        }
        View view = rowView(mDragPosition);
        if (view != null) {
            view.setTranslationY(mDragStartTop + mDragY - mDragStartY - view.getTop());
            view.setTranslationZ(getResources().getDisplayMetrics().density * 8);
        }
    }

    private void stopDragging() {
        mDragging = false;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setTranslationY(0);
            getChildAt(i).setTranslationZ(0);
        }
        if (mDragPosition != mOriginalPosition && mOnItemMovedListener != null) {
            mOnItemMovedListener.onItemMoved(mOriginalPosition, mDragPosition);
        }
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        if (mDragging) {
            followFinger();
        }
    }

    /**
     * The row view of an adapter position, or null when it is not on screen.
     */
    @Nullable
    private View rowView(int position) {
        return getChildAt(position + getHeaderViewsCount() - getFirstVisiblePosition());
    }

    /**
     * The adapter given to setAdapter (without the header/footer wrapper).
     */
    private ListAdapter innerAdapter() {
        ListAdapter adapter = getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        return adapter;
    }

    private class Wrapper implements ListViewWrapper {

        @NonNull
        @Override
        public ViewGroup getListView() {
            return DynamicListView.this;
        }

        @Override
        public int getChildCount() {
            return DynamicListView.this.getChildCount();
        }

        @Nullable
        @Override
        public View getChildAt(int index) {
            return DynamicListView.this.getChildAt(index);
        }

        @Override
        public int getFirstVisiblePosition() {
            return DynamicListView.this.getFirstVisiblePosition();
        }

        @Override
        public int getHeaderViewsCount() {
            return DynamicListView.this.getHeaderViewsCount();
        }

        @Nullable
        @Override
        public ListAdapter getAdapter() {
            return DynamicListView.this.getAdapter();
        }
    }
}
