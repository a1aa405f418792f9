// Stand-in for the list widget (androidx RecyclerView) under the name the project gives it: a plain
// ViewGroup that shows its adapter's items side by side as full-width pages, one at a time. A horizontal
// swipe or scrollToPosition moves to a page and then tells the scroll listeners it is idle. Only the
// members that the project calls.
package com.hihonor.gamecenter.gcjointsdk.androidx.recyclerview.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

class RecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewGroup(context, attrs) {

    abstract class Adapter<VH : ViewHolder> {
        internal var owner: RecyclerView? = null

        abstract fun getItemCount(): Int

        abstract fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH

        abstract fun onBindViewHolder(holder: VH, position: Int)

        fun notifyDataSetChanged() {
            owner?.populate()
        }

        internal fun createView(parent: ViewGroup, position: Int): View =
            onCreateViewHolder(parent, 0).also { onBindViewHolder(it, position) }.itemView
    }

    open class ViewHolder(val itemView: View)

    abstract class OnScrollListener {
        open fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {}
    }

    var adapter: Adapter<*>? = null
        set(value) {
            field?.owner = null
            field = value
            value?.owner = this
            populate()
        }

    /** The page shown. */
    var currentPosition = 0
        private set

    private val scrollListeners = ArrayList<OnScrollListener>()
    private var downX = 0f

    fun addOnScrollListener(listener: OnScrollListener) {
        scrollListeners.add(listener)
    }

    fun scrollToPosition(position: Int) {
        if (position < 0 || position >= childCount) return
        currentPosition = position
        scrollTo(position * width, 0)
        // Listeners are told the list is idle after every move. The real RecyclerView changes
        // scroll state only when the state differs, so it reports nothing here if it is already
        // idle.
        scrollListeners.toList().forEach { it.onScrollStateChanged(this, SCROLL_STATE_IDLE) }
    }

    /**
     * Creates a child for every item at once, so childCount equals the item count. The real
     * RecyclerView keeps only the views on screen as children and reuses them.
     */
    private fun populate() {
        removeAllViews()
        val adapter = adapter ?: return
        for (i in 0 until adapter.getItemCount()) {
            addView(adapter.createView(this, i))
        }
        currentPosition = 0
        scrollTo(0, 0)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
        var height = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            child.measure(childWidthSpec, getChildMeasureSpec(heightMeasureSpec, 0, child.layoutParams.height))
            height = maxOf(height, child.measuredHeight)
        }
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        for (i in 0 until childCount) {
            getChildAt(i).layout(i * (r - l), 0, (i + 1) * (r - l), b - t)
        }
        scrollTo(currentPosition * (r - l), 0)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> downX = event.x
            MotionEvent.ACTION_UP -> {
                val dx = event.x - downX
                if (Math.abs(dx) > width / 4) scrollToPosition(currentPosition + if (dx < 0) 1 else -1)
            }
        }
        return true
    }

    companion object {
        const val SCROLL_STATE_IDLE = 0
    }
}
