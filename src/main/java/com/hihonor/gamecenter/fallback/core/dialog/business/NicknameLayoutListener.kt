package com.hihonor.gamecenter.fallback.core.dialog.business

import android.view.ViewTreeObserver
import android.widget.TextView

/**
 * Waits for the welcome toast's nickname to be laid out, so that the tip's width can be worked
 * out from the measured nickname, then lets the dialog collapse the tip to fit it. Runs once.
 */
internal class NicknameLayoutListener(
    private val nicknameView: TextView,
    private val dialog: UnionDialog
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        nicknameView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        dialog.collapseAfterToast()
    }
}
