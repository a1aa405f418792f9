package app.client

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * The dispatcher an engine runs on unless it overrides its own.
 */
object EngineDispatchers {
    fun get(): CoroutineDispatcher = Dispatchers.IO
}
