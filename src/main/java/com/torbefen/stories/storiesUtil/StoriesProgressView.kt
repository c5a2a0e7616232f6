package com.torbefen.stories.storiesUtil

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.animation.LinearInterpolator
import android.widget.LinearLayout
import android.widget.ProgressBar

/**
 * One bar per story, filling over the story duration. When a bar fills, the next one starts and
 * onNext is called; after the last, onComplete.
 */
class StoriesProgressView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    interface StoriesListener {
        fun onNext()
        fun onPrev()
        fun onComplete()
    }

    private val bars = ArrayList<ProgressBar>()
    private var duration = 3000L
    private var listener: StoriesListener? = null
    private var current = 0
    private var animator: ValueAnimator? = null

    init {
        orientation = HORIZONTAL
    }

    fun setStoriesCount(count: Int) {
        stop()
        removeAllViews()
        bars.clear()
        for (i in 0 until count) {
            val bar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
            bar.max = MAX
            val params = LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
            params.marginStart = 4
            params.marginEnd = 4
            addView(bar, params)
            bars.add(bar)
        }
    }

    fun setStoryDuration(duration: Long) {
        this.duration = duration
    }

    fun setStoriesListener(listener: StoriesListener) {
        this.listener = listener
    }

    /**
     * Bars before from are shown full and the bar at from starts filling.
     */
    fun startStories(from: Int) {
        for (i in bars.indices) bars[i].progress = if (i < from) MAX else 0
        play(from)
    }

    fun pause() {
        animator?.pause()
    }

    fun resume() {
        animator?.resume()
    }

    /**
     * Fills the current bar and moves on as if it had ended.
     */
    fun skip() {
        if (current !in bars.indices) return
        stop()
        bars[current].progress = MAX
        next()
    }

    /**
     * Empties the current bar and steps back one, or restarts the first. onPrev is called either
     * way.
     */
    fun reverse() {
        if (current !in bars.indices) return
        stop()
        bars[current].progress = 0
        if (current > 0) current--
        bars[current].progress = 0
        play(current)
        listener?.onPrev()
    }

    fun destroy() {
        stop()
    }

    private fun play(index: Int) {
        stop()
        current = index
        if (current !in bars.indices) return
        val bar = bars[current]
        val anim = ValueAnimator.ofInt(0, MAX)
        anim.duration = duration
        anim.interpolator = LinearInterpolator()
        anim.addUpdateListener { bar.progress = it.animatedValue as Int }
        anim.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                // A cancelled or replaced animator no longer owns the bars.
                if (animator !== animation) return
                animator = null
                next()
            }
        })
        animator = anim
        anim.start()
    }

    private fun next() {
        if (current + 1 < bars.size) {
            play(current + 1)
            listener?.onNext()
        } else {
            current = bars.size
            listener?.onComplete()
        }
    }

    private fun stop() {
        val anim = animator
        animator = null
        anim?.cancel()
    }

    companion object {
        private const val MAX = 1000
    }
}
