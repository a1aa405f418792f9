package app.client

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater
import kd.a0_2
import kd.b2_2
import kd.k0_2
import kd.n0_2
import kotlin.coroutines.CoroutineContext
import zb.m_2

/**
 * Base engine whose coroutine context is built lazily and whose job is completed on close.
 */
abstract class AbstractEngine(private val engineName: String) : ClientEngine {

    @Volatile
    private var closed: Int = 0

    open val dispatcher: k0_2 = EngineDispatchers.get()

    /**
     * Built on first access, so a subclass's overridden dispatcher is already initialised by then.
     */
    private val coroutineContextLazy: Lazy<CoroutineContext> = lazy {
        m_2.b() +
            dispatcher +
            n0_2("$engineName-context")
    }

    override val coroutineContext: CoroutineContext
        get() = coroutineContextLazy.value

    override fun close() {
        // Only the first close proceeds; later or concurrent calls return at once.
        if (!closedUpdater.compareAndSet(this, 0, 1)) {
            return
        }

        // Reading coroutineContext here builds the lazy context if it was never used.
        val job = coroutineContext[b2_2.X7] as? a0_2 ?: return
        job.N0()
    }

    companion object {
        private val closedUpdater = AtomicIntegerFieldUpdater.newUpdater(
            AbstractEngine::class.java,
            AbstractEngine::closed.name,
        )
    }
}
