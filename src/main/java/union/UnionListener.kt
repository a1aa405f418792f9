package union

/**
 * Told when the user asks the welcome toast to change the account.
 */
fun interface UnionListener {
    fun onChangeAccount()
}
