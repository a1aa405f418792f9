package com.hihonor.gamecenter.fallback.core.dialog.business

import android.text.style.ClickableSpan
import android.view.View

/**
 * A clickable range of text that runs its listener when tapped.
 */
class LinkClickSpan(private val listener: View.OnClickListener) : ClickableSpan() {
    override fun onClick(widget: View) {
        listener.onClick(widget)
    }
}
