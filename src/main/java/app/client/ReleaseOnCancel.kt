package app.client

import kotlinx.coroutines.DisposableHandle

/**
 * Releases the target whenever invoked, whatever the cause.
 */
class ReleaseOnCancel(
    private val target: DisposableHandle
) : (Throwable?) -> Unit {
    /**
     * Also runs on normal completion, because the cause is ignored.
     */
    override fun invoke(cause: Throwable?) {
        target.dispose()
    }
}
