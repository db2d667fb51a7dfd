package com.rallanix.expand.utils;

/**
 * Manager for item dismissal.
 */
public interface DismissableManager {
    /**
     * Returns whether the given position can be dismissed.
     */
    boolean isDismissable(long id, int position);
}
