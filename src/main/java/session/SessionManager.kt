package session

/**
 * The session records of the SDK's web pages, by game package name: put when a page is launched,
 * read by the page, and dropped when a page is destroyed and no web activity of the game is left.
 */
object SessionManager {
    private val records = HashMap<String, SessionRecord>()

    fun putRecord(gamePackageName: String, record: SessionRecord) {
        records[gamePackageName] = record
    }

    fun getRecord(gamePackageName: String): SessionRecord? = records[gamePackageName]

    /** Drops the game's record, as when the user leaves the game for the game center. */
    fun removeSession(gamePackageName: String) {
        records.remove(gamePackageName)
    }

    fun pushActivity(gamePackageName: String) {
        records[gamePackageName]?.push()
    }

    fun popActivity(gamePackageName: String) {
        records[gamePackageName]?.pop()
    }

    /** Whether the game's session has a dialog queued that is not shown yet. */
    fun hasPendingDialog(gamePackageName: String): Boolean =
        records[gamePackageName]?.session()?.dialogController?.hasPendingDialog() == true

    fun onWebViewDestroyed(gamePackageName: String) {
        if ((records[gamePackageName]?.activityCount() ?: 0) <= 0) {
            records.remove(gamePackageName)
        }
    }
}
