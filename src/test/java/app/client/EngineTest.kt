/*
 * Tests AbstractEngine's coroutine context and its close, the CancelJobOnCause and ReleaseOnCancel
 * completion handlers, and the CallContextElement key, checking the state of real
 * kotlinx.coroutines jobs.
 */
package app.client

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class EngineTest {
    /**
     * Keeps the default dispatcher, so its context shows what AbstractEngine picks by itself; the
     * name "cio" becomes the coroutine name "cio-context".
     */
    private class Engine : AbstractEngine("cio")

    @Test
    fun contextCarriesSupervisorJobDispatcherAndName() {
        val engine = Engine()
        val own = object : AbstractEngine("own") {
            override val dispatcher: CoroutineDispatcher = Dispatchers.Unconfined
        }
        assertSame(EngineDispatchers.get(), engine.coroutineContext[CoroutineDispatcher])
        assertSame(Dispatchers.Unconfined, own.coroutineContext[CoroutineDispatcher])
        assertEquals("cio-context", engine.coroutineContext[CoroutineName]?.name)
        // A failing call does not cancel the engine's job.
        runBlocking { engine.launch(CoroutineExceptionHandler { _, _ -> }) { error("call failed") }.join() }
        assertTrue(engine.coroutineContext[Job]!!.isActive)
    }

    @Test
    fun closeCompletesTheJobOnceAndLetsCallsFinish() {
        val engine = Engine()
        val gate = CompletableDeferred<Unit>()
        // The call suspends until gate completes, so the engine's job still has a running child
        // when close is called.
        val call = engine.launch { gate.await() }
        engine.close()
        engine.close()
        val job = engine.coroutineContext[Job]!!
        // close does not cancel anything: while the call waits, the job stays incomplete, and the
        // second close changes nothing.
        assertFalse(job.isCompleted)
        gate.complete(Unit)
        runBlocking { job.join() }
        assertFalse(call.isCancelled || job.isCancelled)

        val unused = Engine()
        unused.close()
        assertTrue(unused.coroutineContext[Job]!!.isCompleted)
    }

    @Test
    fun cancelJobOnCauseCancelsOnlyForACause() {
        val job = Job()
        var cause: Throwable? = null
        job.invokeOnCompletion { cause = it }
        // A null cause, as a normal completion passes, leaves the job running; only a throwable
        // cancels it and reaches its completion handlers as the cause.
        CancelJobOnCause(job)(null)
        assertTrue(job.isActive)
        CancelJobOnCause(job)(IllegalStateException("lost"))
        assertTrue(job.isCancelled)
        assertEquals("lost", cause?.message)
    }

    @Test
    fun releaseOnCancelDisposesOnEveryCall() {
        var disposed = 0
        val release = ReleaseOnCancel(DisposableHandle { disposed++ })
        // Unlike CancelJobOnCause, this handler disposes for a null cause too, and again on each
        // later call, which gives the count of two.
        release(null)
        release(IllegalStateException())
        assertEquals(2, disposed)
    }

    @Test
    fun oneCallContextPerCoroutineContext() {
        val first = CallContextElement(CoroutineName("first"))
        val second = CallContextElement(CoroutineName("second"))
        val context = Dispatchers.Unconfined + first + second
        // Both elements share the CallContextElement key, so adding the second replaces the first,
        // and the result equals a context built with the second alone.
        assertSame(second, context[CallContextElement])
        assertEquals(Dispatchers.Unconfined + second, context)
    }
}
