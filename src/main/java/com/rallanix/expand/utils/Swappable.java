package com.rallanix.expand.utils;

/**
 * Interface for adapters that support swapping of objects within a
 * given dataset.
 */
public interface Swappable {

    /**
     * Swaps the underlying objects at position {@code posA} and {@code posB}.
     */
    void swapItems(int posA, int posB);
}
