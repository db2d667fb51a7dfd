package com.rallanix.expand.utils;

import android.support.annotation.NonNull;
import android.view.View;

/**
 * Manager for item draggability.
 */
public interface DraggableManager {
    /**
     * Returns whether the item at the given {@code position} can be dragged. The
     * {@code x} and {@code y} arguments are the x/y coordinates of the pointer relative
     * to the given {@code itemView}.
     */
    boolean isDraggable(@NonNull View itemView, int position, float x, float y);
}
