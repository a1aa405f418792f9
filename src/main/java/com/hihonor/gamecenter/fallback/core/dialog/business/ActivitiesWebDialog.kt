/*
 * Shows a full-screen, non-cancelable dialog that loads a UnionActivities page into an XWebView
 * and connects the page to native code through named JS bridge handlers. onCreate calls
 * loadActivity, which inflates the layout, runs configureWebView and loads linkURL with extra
 * query parameters for the hide option, its checkbox state and the theme. When a page starts
 * loading, a 5-second timeout is posted; it closes the dialog if progress has not reached 80 by
 * then. Every close path calls dismiss and then reportAndClose with an element code. The nested
 * factory builds dialogs for DialogFactory.
 */
package com.hihonor.gamecenter.fallback.core.dialog.business

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import auth.AuthSession
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.hihonor.gamecenter.fallback.core.base.animation.XWebView
import com.hihonor.gamecenter.fallback.core.bean.H5ReportBean
import com.hihonor.gamecenter.fallback.core.bean.UnionActivities
import com.hihonor.gamecenter.fallback.core.bean.unionActivity.ActivitiesJsDataBean
import com.hihonor.gamecenter.fallback.core.bean.unionActivity.ActivitiesJsOpenBrowserDataBean
import com.hihonor.gamecenter.fallback.core.dialog.DialogFactory
import com.hihonor.gamecenter.fallback.core.dialog.business.base.BaseDialog
import com.hihonor.gamecenter.fallback.core.utils.DarkModeUtil
import com.hihonor.gamecenter.fallback.core.utils.DeviceUtil
import com.hihonor.gamecenter.fallback.core.utils.JsonUtils
import com.hihonor.gamecenter.gamesdk.sdk.aar.R
import com.hihonor.gamecenter.gamesdk.sdk.logger.SDKLog
import com.hihonor.gamecenter.gamesdk.sdk.resource.ResourceUtil
import com.hihonor.gamecenter.gcjointoperationsdk.layout.constraintlayout.widget.ConstraintLayout
import callback.DismissListener
import common.DimensionUtil
import shield.ShieldReporter
import webcache.WebViewCache

@SuppressLint("ResourceType", "UseCompatLoadingForDrawables")
internal class ActivitiesWebDialog(
    context: Context,
    private val session: AuthSession,
    private val showFromActivity: Boolean,
    private val mUnionActivity: UnionActivities,
    private val mOnFloatDialogListener: DismissListener,
) : BaseDialog(context) {

    companion object {
        /**
         * Log tag used by every SDKLog call in this class except the "dialog-js-bridge" and
         * "dialog-cancel" lines.
         */
        internal val TAG = "AWebviewDialog"
    }

    /**
     * Assigned in loadActivity from the inflated layout; while it is null, configuration, loading
     * and orientation events are all skipped.
     */
    private var webView: XWebView? = null
    private var constraintLayout: ConstraintLayout? = null

    /** 回调 */
    private var callbackSent = false
    /**
     * Set to true by onProgressChanged at 80% progress and never reset; dismissRunnable reads it
     * to decide whether the page counts as loaded.
     */
    private var pageLoaded = false
    /**
     * URL-encoded label for the hide option, passed to the page as showDays; it stays empty when
     * shieldLogic is 0 or less.
     */
    private var showDays = ""
    /**
     * Passed as the checked query parameter: "0" whenever a hide option is offered, otherwise
     * empty.
     */
    private var checkedValue = ""

    /** 弹窗是否使用自定义宽度 */
    override var useCustomWidth: Boolean = true

    /** 打开/关闭弹窗是否使用自定义动画 */
    override val useCustomAnimation: Boolean = true
    /**
     * Screen density from init, compared with the WebView scale and used to compute the initial
     * scale in configureWebView.
     */
    private var density = 0.0f

    /**
     * Bound to the main looper, so dismissRunnable runs on the UI thread that owns the dialog.
     */
    private var handler = Handler(Looper.getMainLooper())
    /**
     * Handles call_h5_to_native requests and pushes native events such as orientation changes to
     * the page.
     */
    private var jsBridge = JsBridgeHandler()
    /**
     * Load timeout posted by onPageStarted. If progress never reached 80, it closes the dialog and
     * reports element code "11"; once the page has loaded it does nothing.
     */
    private val dismissRunnable = Runnable {
        if (!pageLoaded) {
            SDKLog.i(TAG, "dismiss")
            dismiss()
            reportAndClose("11")
        }
    }

    /**
     * Gives the window a transparent background and blocks closing by outside touch or cancel; the
     * onBackPressed override below still closes it explicitly.
     */
    init {
        window?.setBackgroundDrawable(
            context.resources.getDrawable(
                ResourceUtil.getColorId(
                    context,
                    "game_sdk_transparent", R.color.game_sdk_transparent)
            )
        )
        setCanceledOnTouchOutside(false)
        density = context.resources.displayMetrics.density
        SDKLog.d(TAG, "init density=$density ")
        setCancelable(false)
    }

    /**
     * Focus is blocked only while super.show attaches the window; DimensionUtil.setupDecorView
     * runs afterwards because the decor view exists by then.
     */
    override fun show() {
        // 显示前设为不可聚焦，显示后恢复
        val flagNotFocusable = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        window?.setFlags(flagNotFocusable, flagNotFocusable)
        super.show()

        DimensionUtil.setupDecorView(window?.decorView)
        window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
    }

    /**
     * Removing dismissRunnable stops a pending timeout from firing after the dialog is gone.
     * callbackSent makes the listener run at most once, even when several close paths call
     * dismiss; when showFromActivity is false, the listener is never called.
     */
    override fun dismiss() {
        super.dismiss()
        handler.removeCallbacks(dismissRunnable)
        SDKLog.i(TAG, "activity web dialog dismiss -> $showFromActivity")
        if (showFromActivity && !callbackSent) {
            callbackSent = true
            mOnFloatDialogListener.onDismiss()
        }
    }

    /**
     * A back press closes the dialog and reports it like a user cancel, with code "2".
     */
    override fun onBackPressed() {
        SDKLog.i(TAG, "onBackPressed")
        dismiss()
        reportAndClose("2")
    }

    /**
     * On API 28 and above, the window may extend into the display cutout on short edges; the page
     * is built and loaded only after these window flags are set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window?.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            //适配刘海屏
            val lp = window?.attributes
            lp?.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window?.attributes = lp
            window?.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
        }
        loadActivity(mUnionActivity)
    }

    /**
     * Forwards orientation changes to the page, but only once the WebView exists.
     */
    override fun onScreenSizeChanged() {
        super.onScreenSizeChanged()
        webView?.let {
            jsBridge.notifyEvent(it, "native_screen_orientation_change", isLandscape())
        }
    }

    /**
     * Attaches the WebView cache to the host context while the dialog is started; onStop detaches
     * it.
     */
    override fun onStart() {
        super.onStart()
        WebViewCache.attach(session.hostContext())
    }

    override fun onStop() {
        super.onStop()
        WebViewCache.detach()
    }

    /**
     * 配置WebView.
     *
     * @param webView WebView
     */
    private fun configureWebView(webView: XWebView) {
        SDKLog.d(TAG, "WebView scale=" + webView.scale)
        // Zoomed-in content and pads get a fixed initial scale. For example, with density 3.0 and
        // scale 3.5, wide viewport is turned off and the initial scale becomes 300.
        if (webView.scale > density || DeviceUtil.isPad()) {
            webView.settings.useWideViewPort = false
            webView.setInitialScale((100 * density).toInt())
        }
        // A transparent WebView background lets the transparent dialog window show through until
        // the page paints.
        webView.setBackgroundColor(0)
        webView.isLongClickable = true
        // Reporting the long press as consumed stops the default text-selection and copy
        // behaviour.
        webView.setOnLongClickListener {
            //屏蔽长按复制
            true
        }
        webView.setWebViewClient(object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                SDKLog.i(TAG, "onPageFinished")
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                SDKLog.i(TAG, "onPageStarted:$url")
                // Each page start, redirects included, posts another timeout; dismiss removes all
                // of them together.
                handler.postDelayed(dismissRunnable, 5000)
            }

            // Empty URLs are consumed and load nothing. http and https URLs load in the WebView
            // itself. Any other scheme goes to openDeepLink, and the WebView does not navigate.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (TextUtils.isEmpty(url)) {
                    return true
                }
                if (url!!.startsWith("http:") || url.startsWith("https:")) {
                    return false
                }
                openDeepLink(url)
                return true
            }
        })


        webView.setWebChromeClient(object : WebChromeClient() {

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                SDKLog.d(TAG, "newProgress: $newProgress")
                // 80% progress is the threshold at which the page counts as loaded, which cancels
                // the effect of the timeout.
                if (newProgress >= 80) pageLoaded = true
            }
        })

        // Each handler below is looked up by the name the page uses when it calls native code.
        webView.registerHandler("call_h5_to_native") { data, function ->
            SDKLog.i(TAG, "call method")
            jsBridge.handleCall(data, function, isLandscape())
        }
        // Answers the page's readiness probe with {"ready":"true"}.
        webView.registerHandler("GCSDK_bridge_is_ready") { _, function ->
            val map = HashMap<String, String>()
            map["ready"] = "true"
            val jsonData = JsonUtils.toJson(map)
            function.onCallBack(jsonData)
        }
        webView.registerHandler("dialog_onclick_cancel") { _, _ ->
            SDKLog.d(TAG, "dialog onclick cancel")
            dismiss()
            reportAndClose("2")
        }
        webView.registerHandler("dialog_onclick_checkbox") { data, _ ->
            SDKLog.i(TAG, "dialog_onclick_checkbox")
            // A cheap substring check skips JSON parsing for payloads that cannot carry a checked
            // field.
            if (data == null || !data.contains("checked")) {
                return@registerHandler
            }

            val activitiesBean = JsonUtils.fromJson(data, ActivitiesJsDataBean::class.java) ?: return@registerHandler
            // "1" marks the activity as checked and reports click element "9"; "0" clears it, and
            // other values are ignored. reportAndClose later reads isCheck.
            when (activitiesBean.checked) {
                "0" -> mUnionActivity.isCheck = false
                "1" -> {
                    mUnionActivity.isCheck = true
                    session.reporter.reportClick("9", mUnionActivity.id
                        ?: "", "2")
                }
            }
        }
        webView.registerHandler("GCSDK_bridge_open_browser") { data, _ ->
            SDKLog.i(TAG, "GCSDK_bridge_open_browser")
            SDKLog.d("dialog-js-bridge", "open browser")
            // The URL opens outside the dialog only if some activity can resolve it; missing or
            // empty URLs are silently ignored.
            if (data != null && data.contains("url")) {
                val openBrowserBean = JsonUtils.fromJson(data, ActivitiesJsOpenBrowserDataBean::class.java) ?: return@registerHandler
                when (openBrowserBean.url.isNullOrEmpty()) {
                    true -> {
                    }
                    else -> {
                        val uri: Uri? = Uri.parse(openBrowserBean.url)
                        val intent = Intent(Intent.ACTION_VIEW, uri)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        if (intent.resolveActivity(context.packageManager) != null) {
                            session.activityStarter.startActivity(intent)
                        }
                    }
                }
            }
        }
        webView.registerHandler("GCSDK_ObtainAppInformation") { data, _ ->
            if (data == null) {
                return@registerHandler
            }
            try {
                // The payload is parsed twice: once into H5ReportBean for the event id and flags,
                // and once as a raw object so that every top-level field is forwarded. Nested
                // objects become JSON strings, for example {"eventId":"e","ext":{"a":1}} gives ext
                // → "{\"a\":1}". Null values or multi-element arrays make asString throw, and the
                // catch below only logs it.
                val h5ReportEntity = JsonUtils.fromJson(data, H5ReportBean::class.java) ?: return@registerHandler

                val jsonObject = JsonParser().parse(data).asJsonObject ?: return@registerHandler
                SDKLog.d(TAG, "JS_HANDLE_NAME_OBTAIN_APP_INFO:$jsonObject")

                val appInfoMap = jsonObject.entrySet().associate { element ->
                    val value = if (element.value is JsonObject) {
                        element.value.toString()
                    } else {
                        element.value.asString
                    }
                    element.key to value
                }

                session.reporter.reportH5Event(h5ReportEntity.eventId, appInfoMap, h5ReportEntity.isMaintenance, h5ReportEntity.isTimely)
            } catch (e: Exception) {
                SDKLog.e(TAG, e.message ?: "")
            }
        }


        // Tells the page which host package launched it, along with a fixed load_web_type.
        webView.registerHandler("request_client_caller_info") { _, function ->
            try {
                val map = HashMap<String, String>()
                val packageName = context.packageName
                map["launch_package"] = packageName
                map["load_web_type"] = "com.hihonor.gamecenter.gcjointsdk"
                val jsonData = JsonUtils.toJson(map)
                function.onCallBack(jsonData)
                SDKLog.d(TAG, "request_client_caller_info: $jsonData")
            } catch (e: Exception) {
                SDKLog.e(TAG, "request_client_caller_info exception:$e")
            }
        }

        //向H5返回当前主题模式
        webView.registerHandler("theme_mode_changed") { _, function ->
            try {
                // Replies with the current dark or light mode, plus a fixed versionCode string.
                val map = HashMap<String, String>()
                if (DarkModeUtil.isDarkMode(context)) {
                    map["themeMode"] = "dark"
                } else {
                    map["themeMode"] = "light"
                }
                map["versionCode"] = "80017301"
                val jsonData = JsonUtils.toJson(map)
                function.onCallBack(jsonData)
                SDKLog.d(TAG, "theme_mode_changed: $jsonData")
            } catch (e: Exception) {
                SDKLog.e(TAG, "theme_mode_changed exception:$e")
            }
        }
    }

    /**
     * setContentView must run before the findViewById calls below, or they find nothing. The
     * window is then stretched to match_parent and made fullscreen.
     */
    @SuppressLint("CutPasteId")
    private fun loadActivity(activities: UnionActivities) {
        val layoutInflater = LayoutInflater.from(context)
        val webviewView = layoutInflater.inflate(
            ResourceUtil.getLayoutId(context, "gcjoint_sdk_dialog_activities_web", R.layout.gcjoint_sdk_dialog_activities_web), null)
        setContentView(webviewView)
        window?.decorView?.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        window?.setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        window?.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

        webView = findViewById(
            ResourceUtil.getIdId(context, "web_view", R.id.web_view)
        )

        constraintLayout =
            findViewById(
                ResourceUtil.getIdId(context, "constraintlayout", R.id.constraintlayout)
            )

        webView?.let { view ->
            configureWebView(view)

            // shieldLogic selects the hide label. A value of 1 uses the "today" string; a value of
            // 3 uses the plural string for 3 as both the quantity and the format argument. A value
            // of 0 or less offers no option.
            if (mUnionActivity.shieldLogic == 1) {
                showDays = Uri.encode(context.resources.getText(
                    ResourceUtil.getStringId(
                        context,
                        "game_sdk_honor_sdk_activity_hide_today", R.string.game_sdk_honor_sdk_activity_hide_today)).toString())
                checkedValue = "0"
            } else if (mUnionActivity.shieldLogic > 1) {
                showDays = Uri.encode(context.resources.getQuantityString(
                    ResourceUtil.getPluralsId(
                        context,
                        "game_sdk_honor_sdk_activity_hide_someday", R.plurals.game_sdk_honor_sdk_activity_hide_someday),
                    mUnionActivity.shieldLogic, mUnionActivity.shieldLogic))
                checkedValue = "0"
            } else {
                showDays = ""
                checkedValue = ""
            }

            // The XWebView's own close action is reported as a user cancel, with code "2".
            view.addCloseListener {
                SDKLog.d("dialog-cancel", "it.addCloseListener")
                dismiss()
                reportAndClose("2")
            }

            val mode = when (DarkModeUtil.isDarkMode(context)) {
                true -> "dark"
                else -> "light"
            }
            //拼接地址参数
            val uriBuilder: Uri.Builder =
                Uri.parse(activities.linkURL)
                    .buildUpon()
            uriBuilder
                .appendQueryParameter("showDays", showDays)
                .appendQueryParameter("checked", checkedValue)
                .appendQueryParameter("themeMode", mode)
            val url: String = uriBuilder.build().toString()
            view.loadUrl(url)
        }

        // Exposure is reported as soon as loading is attempted, even if the WebView was not found;
        // a missing id or contentType is sent as an empty string.
        session.reporter.reportExposure(activities.id ?: "", activities.contentType?.toString() ?: "")
    }

    /**
     * Reports the close with its element code ("2" for user cancel, "11" for timeout). When the
     * user ticked the checkbox and a hide period exists, it also hands shieldLogic and the
     * activity id to ShieldReporter.saveShield.
     */
    private fun reportAndClose(elementCode: String) {
        session.reporter.reportClick(elementCode, mUnionActivity.id ?: "", "2")

        if (mUnionActivity.isCheck && mUnionActivity.shieldLogic > 0) {
            ShieldReporter().saveShield(mUnionActivity.shieldLogic, mUnionActivity.id, session)
        }
    }

    /**
     * Opens a non-http link through the session's starter with NEW_TASK and CLEAR_TOP. Any
     * exception thrown while parsing or starting is logged and swallowed, so the dialog stays
     * open.
     */
    private fun openDeepLink(url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            session.activityStarter.startActivity(intent)
        } catch (e: Exception) {
            SDKLog.e(TAG, "deeplink Exception: ${e.message}")
        }
    }

    /**
     * Passes 0 to DialogFactory. create() builds a dialog from the factory's context and throws if
     * that context is null.
     */
    internal class ActivitiesWebDialogFactory(session: AuthSession, private val showFromActivity: Boolean,
                                              private val mUnionActivity: UnionActivities,
                                              private val mOnFloatDialogListener: DismissListener): DialogFactory<ActivitiesWebDialog>(session, 0) {
        /**
         * 子类自行实现创建[Dialog]的逻辑.
         */
        override fun create(): ActivitiesWebDialog = ActivitiesWebDialog(context!!, session, showFromActivity, mUnionActivity, mOnFloatDialogListener)

    }
}
