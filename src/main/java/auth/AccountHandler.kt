package auth

/**
 * What the SDK does when the user asks to change the account.
 */
fun interface AccountHandler {
    fun switchAccount()
}
