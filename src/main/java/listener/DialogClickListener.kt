package listener

/**
 * The update dialog's outcome: [onClick] with the app chosen to update in (1 the game center,
 * 2 the app market, 0 neither), or [cancel].
 */
interface DialogClickListener {
    fun onClick(which: Int)

    fun cancel()
}
