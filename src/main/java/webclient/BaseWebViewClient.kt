package webclient

import android.webkit.WebView
import android.webkit.WebViewClient

/** The base of the SDK's page clients, bound to the web view whose pages it handles. */
open class BaseWebViewClient(protected val webView: WebView) : WebViewClient()
