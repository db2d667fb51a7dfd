package com.rallanix.expand.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * The parts of a ListView that the swipe and drag helpers read, so they do not depend on one
 * ListView class.
 */
public interface ListViewWrapper {

    /**
     * Returns the wrapped list itself.
     */
    @NonNull
    ViewGroup getListView();

    int getChildCount();

    @Nullable
    View getChildAt(int index);

    /**
     * Returns the list position (headers included) of the first child.
     */
    int getFirstVisiblePosition();

    int getHeaderViewsCount();

    /**
     * Returns the list's adapter; its positions include the headers.
     */
    @Nullable
    ListAdapter getAdapter();
}
