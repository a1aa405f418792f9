package callback

/**
 * The answer to a submitted real-name check: true gives the dialog's buttons back to the user.
 */
interface AuthResultListener {
    fun onResult(isSuccess: Boolean)
}
