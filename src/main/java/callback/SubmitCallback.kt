package callback

/**
 * The game's side of the real-name authentication dialog: the name and ID number to check, with
 * the listener to answer through, and the close reason (1 the close button, 2 any other close).
 */
interface SubmitCallback {
    fun onSubmit(name: String, idCard: String, listener: AuthResultListener)

    fun onClose(reason: Int)
}
