/*
 * Allows a drag only when the pointer lies inside the item's child view with the given id; if the
 * item has no such child, it is not draggable.
 */
package com.rallanix.expand.utils;

import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.view.View;

/**
 * Touchable area manager for dragging functionality.
 */
public class TouchViewDraggableManager implements DraggableManager {

    @IdRes
    private final int mTouchViewResId;

    public TouchViewDraggableManager(@IdRes int touchViewResId) {
        mTouchViewResId = touchViewResId;
    }

    @Override
    public boolean isDraggable(@NonNull View itemView, int position, float x, float y) {
        boolean result = false;
        View dragView = itemView.findViewById(mTouchViewResId);
        if (dragView != null) {
            // Edges count as inside; the child's bounds are relative to its own parent, so they
            // match x and y only when that parent is itemView.
            boolean rx = dragView.getLeft() <= x && dragView.getRight() >= x;
            boolean ry = dragView.getTop() <= y && dragView.getBottom() >= y;
            result = rx && ry;
        }
        return result;
    }
}
