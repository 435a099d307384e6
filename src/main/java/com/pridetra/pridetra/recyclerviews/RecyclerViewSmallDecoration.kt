/*
 * Adds a gap of 4 dp above each RecyclerView item except the first.
 */
package com.pridetra.pridetra.recyclerviews

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

private const val SPACING_DP = 4

/**
 * Leaves a small gap above every item but the first.
 */
class RecyclerViewSmallDecoration : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (parent.getChildAdapterPosition(view) > 0) {
            // The gap is converted from dp to pixels and truncated by toInt. At a density of 2.75,
            // 4 × 2.75 = 11 px.
            outRect.top = (SPACING_DP * view.resources.displayMetrics.density).toInt()
        }
    }
}
