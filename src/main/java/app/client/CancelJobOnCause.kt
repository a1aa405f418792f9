package app.client

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job

/**
 * Cancel a job when a cause is supplied.
 */
class CancelJobOnCause(
    private val job: Job
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        // Normal completion passes null and leaves the job untouched.
        if (cause !== null) {
            job.cancel(CancellationException(cause.message))
        }
    }
}
