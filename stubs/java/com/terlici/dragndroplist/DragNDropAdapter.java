/*
 * Stand-in for com.terlici.dragndroplist.DragNDropAdapter (Terlici DragNDropList, Apache-2.0), because
 * that library is not served by any Maven repository. Only the members the app uses; the app's
 * copy of the library also names the row views that show where a dragged row will land.
 */
package com.terlici.dragndroplist;

import android.widget.ListAdapter;

/**
 * Adapter of a {@link DragNDropListView}. It hears about drags and drops before the list's own
 * listener, so it can reorder its items on a drop.
 */
public interface DragNDropAdapter extends ListAdapter, DragNDropListView.OnItemDragNDropListener {

    /** Id of the view inside a row by which the row is dragged. */
    int getDragHandler();

    /** Id of the view inside a row shown when the dragged row will land below that row. */
    int getDropDownTarget();

    /** Id of the view inside a row shown when the dragged row will land above that row. */
    int getDropUpTarget();
}
