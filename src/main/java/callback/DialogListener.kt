package callback

/**
 * The answer of the login-confirmation and change-account dialogs: quit or go on.
 */
interface DialogListener {
    fun cancel()

    fun proceed()
}
