package com.hihonor.gamecenter.fallback.core.dialog.business

import android.view.ViewTreeObserver
import android.widget.TextView

/**
 * Tells the privacy-update dialog its title's line count after each layout, and when the count
 * changes, the title's height beyond its first line (dp) for the scroll view's maximum height.
 */
class TitleLayoutListener(
    private val titleView: TextView,
    private val dialog: CnPrivacyUpdateDialog,
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        val lineCount = titleView.lineCount
        if (lineCount == 0 || lineCount == dialog.mTitleLineCount) return
        dialog.mTitleLineCount = lineCount
        val extraPx = (lineCount - 1) * titleView.lineHeight
        dialog.setScrollViewMaxHeight(extraPx / titleView.resources.displayMetrics.density)
    }
}
