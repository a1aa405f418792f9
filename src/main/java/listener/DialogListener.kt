package listener

/**
 * The answers of the real-name notification and privacy-update dialogs: close, other close or
 * back, "got it", cancel with its reason (1 the cancel button, 2 any other close), and agree.
 */
interface DialogListener {
    fun cancel()

    fun onDismiss()

    fun onGotIt()

    fun onCancel(reason: Int)

    fun onAgree()
}
