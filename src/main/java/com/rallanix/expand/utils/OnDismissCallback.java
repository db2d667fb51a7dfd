package com.rallanix.expand.utils;

import android.support.annotation.NonNull;
import android.view.ViewGroup;

/**
 * Called after dismissed views are removed. Positions arrive highest first, so removing them in
 * that order keeps the remaining indices valid.
 */
public interface OnDismissCallback {
    /**
     * Called after the exit-animation has finished and the view has been removed.
     *
     * @param listView         The originating {@link ViewGroup}.
     * @param reverseSortedPositions An array of positions to dismiss, sorted in descending order for convenience.
     */
    void onDismiss(@NonNull ViewGroup listView, @NonNull int[] reverseSortedPositions);
}
