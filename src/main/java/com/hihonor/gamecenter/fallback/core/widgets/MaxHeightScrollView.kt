package com.hihonor.gamecenter.fallback.core.widgets

import android.content.Context
import android.util.AttributeSet
import android.widget.ScrollView
import common.DimensionUtil

/**
 * A ScrollView whose height is capped in dp when it is told to limit it, and which tells a
 * listener how it scrolls.
 */
class MaxHeightScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : ScrollView(context, attrs) {

    /**
     * Told while the view scrolls, when it reaches the end, and whether it can scroll further.
     */
    interface ScrollListener {
        fun onScrolled(scrollY: Int)

        fun onScrollEnd()

        fun onScrollableChanged(scrollable: Boolean)
    }

    private var maxHeightPx = 0
    private var measureMaxHeight = false
    private var scrollListener: ScrollListener? = null

    /**
     * Caps the height at [dp] while [limit] is true; otherwise the height is not capped.
     */
    fun updateMaxHeight(limit: Boolean, dp: Int) {
        maxHeightPx = if (limit) DimensionUtil.dp2px(dp) else 0
        requestLayout()
    }

    /**
     * While true, the listener is told after each layout whether the content can scroll further.
     */
    fun setMeasureMaxHeight(measure: Boolean) {
        measureMaxHeight = measure
        requestLayout()
    }

    fun setOnScrollListener(listener: ScrollListener?) {
        scrollListener = listener
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (maxHeightPx > 0) {
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maxHeightPx, MeasureSpec.AT_MOST))
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        if (measureMaxHeight) {
            scrollListener?.onScrollableChanged(canScrollVertically(1))
        }
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        val listener = scrollListener ?: return
        listener.onScrolled(t)
        if (!canScrollVertically(1)) {
            listener.onScrollEnd()
        }
    }
}
