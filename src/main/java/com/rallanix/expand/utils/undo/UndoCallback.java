package com.rallanix.expand.utils.undo;

import android.support.annotation.NonNull;
import android.view.View;

import com.rallanix.expand.utils.OnDismissCallback;

/**
 * Callback for dismissals that can be undone.
 */
public interface UndoCallback extends OnDismissCallback {
    /**
     * Called when the item at the given position has been dismissed.
     *
     * @param view             The {@link View} of the dismissed item.
     * @param originalPosition The position of the original view.
     */
    void onDismiss(@NonNull View view, int originalPosition);

    /**
     * Called when the Undo-button has been clicked.
     *
     * @param view             The {@link View} of the item.
     * @param originalPosition The position of the original view.
     */
    void onUndo(@NonNull View view, int originalPosition);

    /**
     * Returns the primary View contained in the given item View.
     *
     * @param view             The item {@link View}.
     */
    @NonNull
    View getPrimaryView(@NonNull View view);

    /**
     * Returns the undo View contained in the given item View.
     *
     * @param view             The item {@link View}.
     */
    @NonNull
    View getUndoView(@NonNull View view);

    /**
     * Called after the Undo View has been shown.
     *
     * @param view             The {@link View} of the item.
     * @param originalPosition The position of the original view.
     */
    void onUndoShown(@NonNull View view, int originalPosition);
}
