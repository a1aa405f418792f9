package bridge

/**
 * The answer channel of one call that a page made through XWebView's bridge: [onCallBack] sends
 * [data] back to the page as the reply to that call.
 */
fun interface JsCallback {
    fun onCallBack(data: String?)
}
