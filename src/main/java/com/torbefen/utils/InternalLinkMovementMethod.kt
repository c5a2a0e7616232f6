/*
 * Sends the url of a tapped URLSpan to a listener, and falls back to standard LinkMovementMethod
 * handling when no link is hit or the listener returns false.
 */
package com.torbefen.utils

import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.MotionEvent
import android.widget.TextView

class InternalLinkMovementMethod(private val mOnLinkClickedListener: OnLinkClickedListener) : LinkMovementMethod() {

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        val action = event.action

        // Only finger lifts are checked; other touch actions go straight to the superclass.
        if (action == MotionEvent.ACTION_UP) {
            var x = event.x.toInt()
            var y = event.y.toInt()

            // Converts touch coordinates to layout coordinates, e.g. x=120 with paddingLeft=20 and
            // scrollX=0 gives 100.
            x -= widget.totalPaddingLeft
            y -= widget.totalPaddingTop

            x += widget.scrollX
            y += widget.scrollY

            val layout = widget.layout
            val line = layout.getLineForVertical(y)
            val off = layout.getOffsetForHorizontal(line, x.toFloat())

            // Equal start and end find the spans covering that character; only the first is used.
            val link = buffer.getSpans(off, off, URLSpan::class.java)

            if (link.size != 0) {
                val url = link[0].url
                // Fall back to the default handling when the listener does not consume the click
                return if (!mOnLinkClickedListener.onLinkClicked(url)) super.onTouchEvent(widget, buffer, event) else true
            }
        }

        return super.onTouchEvent(widget, buffer, event)
    }


    /**
     * Returning true consumes the click and skips default handling.
     */
    interface OnLinkClickedListener {
        abstract fun onLinkClicked(url:String):Boolean
    }
}
