package dialoglistener

/**
 * The answers of the login abnormity dialog: a result code, or cancel.
 */
interface DialogClickListener {
    fun onResult(result: Int)

    fun cancel()
}
