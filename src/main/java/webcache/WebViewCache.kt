package webcache

import android.content.Context
import java.lang.ref.WeakReference

/**
 * The host context that the SDK's web pages show in: attached while a web page (activity or
 * dialog) is started, detached when it stops. Held weakly, so it never keeps a host alive.
 */
object WebViewCache {
    private var host: WeakReference<Context>? = null

    val hostContext: Context?
        get() = host?.get()

    fun attach(context: Context) {
        host = WeakReference(context)
    }

    fun detach() {
        host = null
    }
}
