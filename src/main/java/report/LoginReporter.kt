package report

import android.content.Context
import auth.AuthSession

/**
 * Reports the login and real-name dialogs' activity events (E15, E25) for the session's game.
 */
class LoginReporter {
    fun report(context: Context, session: AuthSession, eventId: String) =
        session.reporter.event(eventId, "game" to session.gamePackageName())
}
