package app.client

import java.io.Closeable
import kotlinx.coroutines.CoroutineScope

/**
 * An engine runs its calls in its own coroutine scope and is closed once it is no longer needed.
 */
interface ClientEngine : CoroutineScope, Closeable
