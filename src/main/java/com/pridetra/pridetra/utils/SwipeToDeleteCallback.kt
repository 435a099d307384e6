/*
 * A swipe callback for ItemTouchHelper that allows only left swipes and turns off dragging.
 */
package com.pridetra.pridetra.utils

import android.content.Context
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Rows are swiped to the left; subclasses do the delete in onSwiped. Dragging is off.
 */
abstract class SwipeToDeleteCallback(context: Context) : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

    /**
     * Returning false means a move is never accepted, which matches the drag directions of 0 given
     * to SimpleCallback.
     */
    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        return false
    }
}
