/*
 * Draws a horizontal line between the rows of a vertical RecyclerView list. The line is a drawable
 * taken from the theme's list divider or from a given resource. getItemOffsets reserves one
 * divider height below every row, and extra space above the first row. onDraw then paints the
 * drawable into the gaps below attached children, inset by the parent padding and the chosen side
 * margins.
 */
package ru.bralelix.rtuclient.ui.adapters

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.view.View
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

class VerticalDividerItemDecorator : RecyclerView.ItemDecoration {

    private lateinit var divider: Drawable
    private val attrs = intArrayOf(android.R.attr.listDivider)
    private val leftMargin: Int
    private val rightMargin: Int

    constructor(context: Context, leftMargin: Int = 0, rightMargin: Int = 0) {
        this.leftMargin = leftMargin
        this.rightMargin = rightMargin
        val styledAttributes = context.obtainStyledAttributes(attrs)
        // The non-null assertion throws at construction if the theme defines no listDivider
        // drawable.
        divider = styledAttributes.getDrawable(0)!!
        styledAttributes.recycle()
    }

    constructor(context: Context, @DrawableRes resId: Int, leftMargin: Int = 0, rightMargin: Int = 0) {
        this.leftMargin = leftMargin
        this.rightMargin = rightMargin
        divider = ContextCompat.getDrawable(context, resId)!!
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // Position 0 is the first adapter item, so it also gets a top gap of the divider height.
        if (position == 0) {
            outRect.top = divider.intrinsicHeight
        }
        outRect.bottom = divider.intrinsicHeight
    }

    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val dividerLeft = parent.paddingLeft + leftMargin
        val dividerRight = parent.width - parent.paddingRight - rightMargin
        // The loop skips the last attached child: with 5 children, dividers are painted under
        // indices 0 to 3 only, even though the last row still reserves bottom space.
        val childCount = parent.childCount - 1
        for (i in 0 until childCount) {
            val child: View = parent.getChildAt(i)
            val params = child.layoutParams as RecyclerView.LayoutParams
            // The line starts below the child's bottom margin, so margins do not overlap the
            // divider.
            val dividerTop = child.bottom + params.bottomMargin
            val dividerBottom = dividerTop + divider.intrinsicHeight
            divider.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom)
            divider.draw(canvas)
        }
    }

}
