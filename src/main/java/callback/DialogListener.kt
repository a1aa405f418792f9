package callback

/**
 * A confirm dialog's outcome: [proceed] or [cancel].
 */
interface DialogListener {
    fun proceed()

    fun cancel()
}
