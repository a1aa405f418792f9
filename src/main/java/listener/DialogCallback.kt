package listener

import com.hihonor.gamecenter.fallback.core.dialog.business.base.UnionCommonDialog

/**
 * The answers of a UnionCommonDialog: confirm (the dialog stays open for the listener to close),
 * cancel (the close icon), and any other close.
 */
interface DialogCallback {
    fun onConfirm(dialog: UnionCommonDialog)

    fun onCancel()

    fun onDismiss()
}
