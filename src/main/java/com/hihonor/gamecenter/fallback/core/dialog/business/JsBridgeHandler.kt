package com.hihonor.gamecenter.fallback.core.dialog.business

import bridge.JsCallback
import com.hihonor.gamecenter.fallback.core.base.animation.XWebView
import com.hihonor.gamecenter.fallback.core.utils.JsonUtils

/**
 * The activity page's generic calls to the native side, and the native events pushed to the page.
 * A call (`{"method": name, ...}`) is answered with its method and the native state the dialog
 * knows, the screen orientation: `{"method": name, "screenOrientation": "landscape"|"portrait"}`.
 * An event reaches the page's `window.GCJsBridgeEvent(event, valueAsJson)`.
 */
internal class JsBridgeHandler {

    fun handleCall(data: String?, callback: JsCallback, isLandscape: Boolean) {
        val method = JsonUtils.fromJson(data, Map::class.java)?.get("method")?.toString() ?: ""
        val answer = mapOf("method" to method, "screenOrientation" to if (isLandscape) "landscape" else "portrait")
        callback.onCallBack(JsonUtils.toJson(answer))
    }

    fun notifyEvent(webView: XWebView, event: String, value: Any?) {
        webView.callPage("GCJsBridgeEvent", event, JsonUtils.toJson(value))
    }
}
