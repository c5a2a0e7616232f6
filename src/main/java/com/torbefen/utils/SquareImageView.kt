/*
 * Lets the parent class measure as usual, then overrides only the final size.
 */
package com.torbefen.utils

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * An image view whose height always equals its width.
 */
class SquareImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatImageView(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The width just measured is reused as the height, so the parent's height spec has no
        // effect.
        setMeasuredDimension(measuredWidth, measuredWidth)
    }
}
