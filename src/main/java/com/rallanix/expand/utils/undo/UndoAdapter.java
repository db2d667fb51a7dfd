package com.rallanix.expand.utils.undo;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;

/**
 * Adapter that provides undo Views.
 */
public interface UndoAdapter {
    /**
     * Returns an undo View for the given {@code position}. The recycled View may be reused.
     */
    @NonNull
    View getUndoView(int position, @Nullable View recycledView, @NonNull ViewGroup parent);
    /**
     * Returns a reference to the Undo-Button located in the View {@link #getUndoView}
     * returned.
     */
    @NonNull
    View getUndoClickView(@NonNull View view);
}
