package com.hihonor.gamecenter.fallback.core.dialog.business

import android.view.ViewTreeObserver
import android.widget.TextView

/**
 * Feeds the permission dialog's title line count into its scroll state. When the count changes,
 * the scroll cap is worked out again with the height the lines after the first take.
 */
internal class PermissionDescLayoutListener(
    private val title: TextView,
    private val dialog: PermissionDescDialog
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // A title replaced by a new layout (after a screen size change) no longer counts.
        if (!title.isAttachedToWindow) return
        val lines = title.lineCount
        if (lines > 0 && lines != dialog.getScrollState()) {
            dialog.setScrollState(lines)
            dialog.refreshScrollMaxHeight((title.lineHeight * (lines - 1)).toFloat())
        }
    }
}
