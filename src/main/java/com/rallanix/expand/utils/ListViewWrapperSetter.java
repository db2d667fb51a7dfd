package com.rallanix.expand.utils;

import android.support.annotation.NonNull;

/**
 * Implemented by components that are handed a ListViewWrapper from outside.
 */
public interface ListViewWrapperSetter {
    /**
     * Set a wrapper for the underlying ListView implementation, so ListView-specific code can be
     * generalized for all supported ListView implementations.
     */
    void setListViewWrapper(@NonNull ListViewWrapper listViewWrapper);
}
