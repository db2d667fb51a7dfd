package com.rallanix.expand.utils;

import android.support.annotation.NonNull;

/**
 * Interface for implementing insertions.
 *
 * @param <T> The data object of this list adapter.
 */
public interface Insertable<T> {
    /**
     * Inserts a data object at the given position into the underlying dataset.
     */
    void add(int position, @NonNull T object);
}
