/*
 * Adds to ListViewWrapper the vertical scroll extent, offset and range, a pixel-to-position lookup
 * and a scroll listener setter.
 */
package com.rallanix.expand.utils;

import android.widget.AbsListView;

/**
 * Wrapper for a drag and drop-enabled ListView.
 */
public interface DragAndDropListViewWrapper extends ListViewWrapper {
    int computeVerticalScrollExtent();
    int computeVerticalScrollOffset();
    int computeVerticalScrollRange();
    int pointToPosition(int x, int y);
    void setOnScrollListener(AbsListView.OnScrollListener onScrollListener);
}
