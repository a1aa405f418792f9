package callback

/**
 * Told once when what it listens to has closed.
 */
fun interface DismissListener {
    fun onDismiss()
}
