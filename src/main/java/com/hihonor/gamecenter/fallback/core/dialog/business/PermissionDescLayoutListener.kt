package com.hihonor.gamecenter.fallback.core.dialog.business

import android.view.ViewTreeObserver
import android.widget.TextView

/**
 * Feeds the permission dialog's title line count into the dialog. On this title's first
 * layout, and whenever the count changes, the scroll cap is worked out again with the height the
 * lines after the first take: a title inflated again after a turn counts even when the kept scroll
 * state already holds its count.
 */
internal class PermissionDescLayoutListener(
    private val title: TextView,
    private val dialog: PermissionDescDialog
) : ViewTreeObserver.OnGlobalLayoutListener {
    private var counted = false

    override fun onGlobalLayout() {
        // A title replaced by a new layout (after a screen size change) no longer counts.
        if (!title.isAttachedToWindow) return
        val lines = title.lineCount
        if (lines > 0 && (!counted || lines != dialog.getTitleLineCount())) {
            counted = true
            dialog.setTitleLineCount(lines)
            dialog.refreshScrollMaxHeight((title.lineHeight * (lines - 1)).toFloat())
        }
    }
}
