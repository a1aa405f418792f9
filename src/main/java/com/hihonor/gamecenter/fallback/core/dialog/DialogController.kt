package com.hihonor.gamecenter.fallback.core.dialog

import auth.AuthSession
import com.hihonor.gamecenter.fallback.core.dialog.business.base.BaseDialog

/**
 * Shows the session's dialogs one at a time, in the order they were queued. A dialog that hands
 * over to a web page clears the active flag first, so that its close does not bring the next one;
 * the page shows it with [show] when it closes. Showing a dialog sets the flag again.
 */
class DialogController(private val session: AuthSession) {
    private val pending = ArrayDeque<Pair<DialogFactory<*>, Int>>()
    private var active = true

    var currentDialog: BaseDialog? = null
        private set

    fun enqueue(factory: DialogFactory<*>, hostType: Int = factory.hostType) {
        pending.addLast(factory to hostType)
        if (currentDialog == null) {
            show()
        }
    }

    /**
     * Creates and shows the next queued dialog, if any.
     */
    fun show() {
        val (factory, hostType) = pending.removeFirstOrNull() ?: return
        factory.context = session.hostActivity
        val dialog = factory.create() ?: return
        dialog.dialogTask = DialogTask(hostType)
        dialog.setOnDismissListener { onDismissed(dialog) }
        currentDialog = dialog
        active = true
        factory.initBlock?.invoke()
        dialog.show()
    }

    fun setActive(active: Boolean) {
        this.active = active
    }

    fun hasPendingDialog(): Boolean = pending.isNotEmpty()

    private fun onDismissed(dialog: BaseDialog) {
        if (currentDialog === dialog) {
            currentDialog = null
        }
        if (active && currentDialog == null) {
            show()
        }
    }
}
