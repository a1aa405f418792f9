/*
 * Supplies a client engine's coroutine context, built on first access from a supervisor job, the
 * dispatcher and a name taken from the engine name. Close ends that job the first time only; later
 * calls do nothing.
 */
package app.client

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

/**
 * Base engine whose coroutine context is built lazily and whose job is completed on close.
 */
abstract class AbstractEngine(private val engineName: String) : ClientEngine {

    /**
     * Marked volatile so the field updater below can switch it atomically from 0 to 1, where 1
     * means closed.
     */
    @Volatile
    private var closed: Int = 0

    open val dispatcher: CoroutineDispatcher = EngineDispatchers.get()

    private val coroutineContextLazy: Lazy<CoroutineContext> = lazy {
        SupervisorJob() +
            dispatcher +
            CoroutineName("$engineName-context")
    }

    override val coroutineContext: CoroutineContext
        get() = coroutineContextLazy.value

    override fun close() {
        if (!closedUpdater.compareAndSet(this, 0, 1)) {
            return
        }

        // If the context was never used, reading it here builds it first. Completing the
        // supervisor job lets running children finish before the job itself completes.
        val job = coroutineContext[Job] as? CompletableJob ?: return
        job.complete()
    }

    companion object {
        private val closedUpdater = AtomicIntegerFieldUpdater.newUpdater(
            AbstractEngine::class.java,
            AbstractEngine::closed.name,
        )
    }
}
