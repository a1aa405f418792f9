package app.view

/**
 * Told when the view it was added to is detached.
 */
fun interface DetachListener {
    fun onDetach()
}
