package shield

import auth.AuthSession

/**
 * Reports that the user chose not to see an activity or announcement again for its days.
 */
class ShieldReporter {
    /** The item [id] is hidden for [shieldLogic] days, as the user ticked it in the session's dialog. */
    fun saveShield(shieldLogic: Int, id: String?, session: AuthSession) =
        session.reporter.event("shield", "act_id" to (id ?: ""), "days" to shieldLogic.toString())
}
