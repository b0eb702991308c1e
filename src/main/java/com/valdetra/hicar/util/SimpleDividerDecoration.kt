/*
 * Draws a divider under RecyclerView rows. getItemOffsets reserves dividerHeight pixels below a
 * row, and onDraw fills that gap with a grey rectangle spanning the parent's width inside its
 * horizontal padding. Both skip the last adapter position unless showLast is set, so the space and
 * the line stay in step.
 */
package com.valdetra.hicar.util

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

/**
 * A 1 dp grey line under each row of a RecyclerView; under the last row too when [showLast].
 */
class SimpleDividerDecoration(context: Context, private val showLast: Boolean) : RecyclerView.ItemDecoration() {
    /**
     * Density is truncated to an int, so 1.5 gives 1 and 2.0 gives 2; max keeps at least 1 px when
     * density is below 1.
     */
    private val dividerHeight = Math.max(1, context.resources.displayMetrics.density.toInt())
    private val paint = Paint().apply { color = 0xFFE0E0E0.toInt() }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // The last row is the one at itemCount - 1.
        if (showLast || parent.getChildAdapterPosition(view) < state.itemCount - 1) {
            outRect.bottom = dividerHeight
        }
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            // The same last-row test as in getItemOffsets, so no line is drawn where no space was
            // reserved.
            if (!showLast && parent.getChildAdapterPosition(child) == state.itemCount - 1) continue
            // The line starts at the child's bottom edge, inside the gap that outRect.bottom
            // added.
            val top = child.bottom.toFloat()
            c.drawRect(parent.paddingLeft.toFloat(), top, (parent.width - parent.paddingRight).toFloat(), top + dividerHeight, paint)
        }
    }
}
