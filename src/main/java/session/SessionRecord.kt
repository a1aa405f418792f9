package session

import auth.AuthSession
import callback.DismissListener

/**
 * What the SDK's web page needs of a game's session while it shows: the session, the listener of
 * the dialog that opened the page, and how many web activities the game has open.
 */
class SessionRecord(
    val gamePackageName: String,
    private val session: AuthSession,
    private var activityCount: Int,
    private val dismissListener: DismissListener?,
) {
    fun session(): AuthSession = session

    fun dismissListener(): DismissListener? = dismissListener

    fun activityCount(): Int = activityCount

    internal fun push() {
        activityCount++
    }

    internal fun pop() {
        if (activityCount > 0) activityCount--
    }
}
