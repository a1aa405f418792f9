package banner

import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.hihonor.gamecenter.gamesdk.sdk.aar.R
import com.hihonor.gamecenter.gcjointsdk.androidx.recyclerview.widget.RecyclerView

/**
 * Shows its items as the pages of a RecyclerView, one page at a time, with a row of indicator points.
 * Subclasses give the row layout and bind one item into it.
 */
abstract class BannerAdapter<T> : RecyclerView.Adapter<BannerAdapter.ViewHolder>() {

    interface Listener {
        /** A new page settled; realPosition indexes the data and the indicator points. */
        fun onPageChanged(position: Int, realPosition: Int)

        fun onPageIdle(position: Int)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val views = SparseArray<View>()

        fun getView(id: Int): View? = views[id] ?: itemView.findViewById<View>(id)?.also { views.put(id, it) }
    }

    private val items = ArrayList<T>()
    private var spacing = 0
    private var listener: Listener? = null
    private var page = 0

    abstract fun getLayoutId(): Int

    abstract fun bind(holder: ViewHolder, data: T, position: Int)

    fun setData(data: List<T>) {
        items.clear()
        items.addAll(data)
        page = 0
        notifyDataSetChanged()
    }

    /** The horizontal space, in px, kept on each side of a page. */
    fun setSpacing(spacing: Int) {
        this.spacing = spacing
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun attachTo(recyclerView: RecyclerView) {
        recyclerView.adapter = this
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState != RecyclerView.SCROLL_STATE_IDLE || items.isEmpty()) return
                val position = recyclerView.currentPosition
                if (position != page) {
                    page = position
                    listener?.onPageChanged(position, position % items.size)
                }
                listener?.onPageIdle(position)
            }
        })
    }

    /** Fills parent with one indicator point per page. */
    fun createPoints(count: Int, parent: LinearLayout) {
        parent.removeAllViews()
        val res = parent.resources
        val size = res.getDimensionPixelSize(R.dimen.gcjoint_sdk_banner_point_size)
        val margin = res.getDimensionPixelSize(R.dimen.gcjoint_sdk_banner_point_margin)
        repeat(count) {
            val point = View(parent.context)
            point.setBackgroundResource(R.drawable.gcjoint_sdk_banner_point)
            parent.addView(point, LinearLayout.LayoutParams(size, size).apply { setMargins(margin, 0, margin, 0) })
        }
    }

    /** Selects the point at position and clears the others; a position out of range clears them all. */
    fun updatePoint(position: Int, parent: LinearLayout) {
        for (i in 0 until parent.childCount) {
            parent.getChildAt(i).isSelected = i == position
        }
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(getLayoutId(), parent, false)
        view.setPadding(spacing, view.paddingTop, spacing, view.paddingBottom)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        bind(holder, items[position], position)
    }
}
