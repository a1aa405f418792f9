package com.hihonor.gamecenter.fallback.core.base.animation

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.webkit.JavascriptInterface
import android.webkit.WebView
import bridge.JsCallback
import org.json.JSONObject

/**
 * A WebView with a JavaScript bridge, seen by the page as `window.GCJsBridge`:
 * - `GCJsBridge.callHandler(name, data, callbackId)` runs the block registered under `name` with
 *   `data`; the block's [JsCallback] answers through the page's
 *   `window.GCJsBridgeReply(callbackId, answer)`.
 * - `GCJsBridge.close()` runs the close listeners.
 * The native side pushes events through [callPage]. The page's calls arrive on the bridge's own
 * thread and are run on the UI thread.
 */
@SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
class XWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : WebView(context, attrs) {

    companion object {
        const val BRIDGE_NAME = "GCJsBridge"
        const val REPLY_FUNCTION = "GCJsBridgeReply"
    }

    private val handlers = HashMap<String, (String?, JsCallback) -> Unit>()
    private val closeListeners = ArrayList<() -> Unit>()

    init {
        settings.javaScriptEnabled = true
        addJavascriptInterface(Bridge(), BRIDGE_NAME)
    }

    fun registerHandler(name: String, handler: (data: String?, callback: JsCallback) -> Unit) {
        handlers[name] = handler
    }

    fun addCloseListener(listener: () -> Unit) {
        closeListeners.add(listener)
    }

    /** Calls the page's global [function] with [args] as string arguments (null stays null). */
    fun callPage(function: String, vararg args: String?) {
        val params = args.joinToString(",") { if (it == null) "null" else JSONObject.quote(it) }
        post { evaluateJavascript("window.$function && window.$function($params)", null) }
    }

    /** Drops the handlers and listeners and takes the bridge off the page. */
    fun release() {
        handlers.clear()
        closeListeners.clear()
        removeJavascriptInterface(BRIDGE_NAME)
    }

    /** The object the page sees as [BRIDGE_NAME]. */
    inner class Bridge {
        @JavascriptInterface
        fun callHandler(name: String?, data: String?, callbackId: String?) {
            post {
                handlers[name]?.invoke(data, JsCallback { answer -> callPage(REPLY_FUNCTION, callbackId, answer) })
            }
        }

        @JavascriptInterface
        fun close() {
            post { closeListeners.toList().forEach { it() } }
        }
    }
}
