package app.client

import kd.g1_2

/**
 * Releases the target whenever invoked, whatever the cause.
 */
class ReleaseOnCancel(
    private val target: g1_2
) : (Throwable?) -> Unit {
    /**
     * Also runs on normal completion, because the cause is ignored.
     */
    override fun invoke(cause: Throwable?) {
        target.y()
    }
}
