/*
 * Carries a call's coroutine context as one element inside another context, found through the
 * companion Key and read back with getCallContext.
 */
package app.client

import kotlin.coroutines.CoroutineContext

/**
 * A client call coroutine context wrapper.
 */
public class CallContextElement(
    private val callContext: CoroutineContext
) : CoroutineContext.Element {

    override val key: CoroutineContext.Key<*> get() = Key

    public fun getCallContext(): CoroutineContext {
        return callContext
    }

    public companion object Key : CoroutineContext.Key<CallContextElement>
}
