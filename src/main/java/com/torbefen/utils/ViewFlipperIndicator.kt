/*
 * Draws the dots after the children on each dispatchDraw, so they sit over the shown page; the
 * setters only change fields read at draw time and request no redraw.
 */
package com.torbefen.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.widget.ViewFlipper

/**
 * A ViewFlipper that draws one dot per child along its bottom edge, the shown child's dot in
 * paintCurrent and the others in paintNormal.
 */
class ViewFlipperIndicator @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ViewFlipper(context, attrs) {

    private var radius = 5
    private var margin = 5
    private var paintCurrent = Paint(Paint.ANTI_ALIAS_FLAG)
    private var paintNormal = Paint(Paint.ANTI_ALIAS_FLAG)

    fun setRadius(radius: Int) {
        this.radius = radius
    }

    fun setMargin(margin: Int) {
        this.margin = margin
    }

    fun setPaintCurrent(paint: Paint) {
        paintCurrent = paint
    }

    fun setPaintNormal(paint: Paint) {
        paintNormal = paint
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        val count = childCount
        if (count == 0) return
        val step = 2 * radius + margin
        // The row is count dots, each step apart (diameter plus margin), minus the trailing
        // margin, and it is centred; x starts at the first centre. Example: 3 dots, radius 5,
        // margin 5 and width 100 give step 15, a row of 40, and centres at 35, 50 and 65.
        var x = (width - (count * step - margin)) / 2f + radius
        val y = height - radius - margin.toFloat()
        for (i in 0 until count) {
            canvas.drawCircle(x, y, radius.toFloat(), if (i == displayedChild) paintCurrent else paintNormal)
            x += step
        }
    }
}
