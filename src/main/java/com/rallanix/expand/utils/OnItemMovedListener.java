package com.rallanix.expand.utils;

/**
 * Listener to get notified when an item has been moved inside a ListView and the position
 * of a corresponding item inside an underlying dataset can be adjusted.
 */
public interface OnItemMovedListener {
    /**
     * Called to notify that an item has been moved from the original position to the
     * given target position.
     *
     * @param originalPosition  The original position of the item before starting to drag.
     * @param newPosition       The target position after dragging.
     */
    void onItemMoved(int originalPosition, int newPosition);
}
