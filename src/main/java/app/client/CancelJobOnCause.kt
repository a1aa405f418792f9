package app.client

import java.util.concurrent.CancellationException
import kd.b2_2

/**
 * Cancel a job when a cause is supplied.
 */
class CancelJobOnCause(
    private val job: b2_2
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        // Normal completion passes null and leaves the job untouched.
        if (cause !== null) {
            job.b(CancellationException(cause.message))
        }
    }
}
