/*
 * Hosts a full-screen in-app WebView page for a game SDK. Static launch methods register a
 * one-time random key and a session record for the game package, then start this activity in the
 * host package with the URL, title and flags as intent extras. onCreate admits only intents whose
 * key is still registered and consumes that key. It then reads the extras, lays out the page and
 * configures the WebView, whose clients drive the progress bar, the title and the offline tip. For
 * web sources 5 or 6, links are routed by a host whitelist either to the WebView or to an external
 * browser, and SessionManager, keyed by the game package name, is the state read back on start,
 * destroy and browser launch.
 */
package com.hihonor.gamecenter.fallback.core.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import auth.AuthSession
import bridge.JsCallback
import com.hihonor.gamecenter.fallback.core.AppContext
import com.hihonor.gamecenter.fallback.core.base.animation.XWebView
import com.hihonor.gamecenter.fallback.core.utils.DarkModeUtil
import com.hihonor.gamecenter.fallback.core.utils.DelayedTaskRunner
import com.hihonor.gamecenter.fallback.core.utils.DeviceUtil
import com.hihonor.gamecenter.fallback.core.utils.ScreenUtil
import com.hihonor.gamecenter.gamesdk.sdk.aar.R
import com.hihonor.gamecenter.gamesdk.sdk.logger.SDKLog
import com.hihonor.gamecenter.gamesdk.sdk.resource.ResourceUtil
import com.hihonor.gamecenter.gcjointoperationsdk.layout.constraintlayout.widget.ConstraintLayout
import callback.DismissListener
import common.DimensionUtil
import session.SessionManager
import session.SessionRecord
import webcache.WebViewCache
import webclient.BaseWebViewClient
import java.net.MalformedURLException
import java.net.URL
import java.util.regex.Pattern
import kotlin.random.Random

class WebViewActivity : Activity() {
    private var webView: XWebView? = null
    private var titleView: TextView? = null
    private var netTipView: TextView? = null
    private var backView: ImageView? = null
    private var contentLayout: ConstraintLayout? = null
    private var progressBar: ProgressBar? = null
    private var privacyUrl: String? = null
    private var privacyTitle: String? = null
    /**
     * Read from the intent; only the value 1 makes onDestroy re-show a pending dialog and pop the
     * activity count.
     */
    private var dialogHostType = 0
    /**
     * Becomes true when the extra is missing, as with launchDialogWebView; when true, the URL also
     * gets a theme parameter and the WebView's DOM storage is turned on.
     */
    private var domStorageEnabled = false
    /**
     * Only a true value lets onDestroy call the dismiss listener; null and false both skip it.
     */
    private var lastDialog: Boolean? = false
    /**
     * Per-instance random fallback for the launch key, so an intent lacking the key extra is
     * checked against a fresh random number rather than a registered launch key.
     */
    private val intentKey = Random.Default.nextInt()
    /**
     * Game package name from the intent; it is the key for every SessionManager lookup in onStart,
     * onDestroy and the session getters, and an absent extra leaves it empty.
     */
    private var packageName: String = ""

    /**
     * Host patterns loaded in onCreate; canOpenInner treats each entry as a regex that must match
     * the whole URL host.
     */
    private var whiteList: Array<String> = arrayOf()

    /**
     * Launch source passed by the caller; only 5 and 6 switch on custom link routing in
     * shouldOverrideUrlLoading.
     */
    private var webSource: Int = 0
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setupWindowFlags runs before fullScreen, so FLAG_FULLSCREEN is first cleared and then
        // added back by fullScreen, all before any content view exists.
        setupWindowFlags()
        val decorView = window.decorView
        fullScreen(decorView)
        var key = intentKey
        // All extras are read inside one try block; if a read throws, later fields keep their
        // defaults and key may stay at the instance fallback, which then fails the gate below.
        try {
            key = intent?.getIntExtra("web_activity_intent_key", intentKey) ?: intentKey
            packageName = intent.getStringExtra("game_package_name") ?: ""
            lastDialog = intent.getBooleanExtra("is_last_dialog", false)
            dialogHostType = intent.getIntExtra("dialog_host_type", 0)
            privacyUrl = intent.getStringExtra("privacy_url")
            domStorageEnabled =
                getIntent().getBooleanExtra("is_dom_storage_enabled", true)
            privacyTitle = intent.getStringExtra("privacy_title")
            //开始加载的网页来源
            webSource = intent.getIntExtra("web_activity_intent_start_web_source_key", 0)
        } catch (e: Throwable) {
            SDKLog.e("WVA", "onCreate failed: ${e.message}")
        }
        // Launch gate: only keys added by launchWebView or launchDialogWebView pass. Removing the
        // key makes it single-use, so a second creation with the same intent, including a
        // recreated instance, finishes at once.
        if (!activeIntentKeys.contains(key)) {
            SDKLog.i("WVA", "WebViewActivity onCreate exception")
            finish()
            return
        }
        activeIntentKeys.remove(key)
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        DimensionUtil.setupDecorView(
            window?.decorView
        )
        // Layout and view ids are resolved through ResourceUtil from a resource name together with
        // the compiled R id.
        setContentView(
            ResourceUtil.getLayoutId(this, "gcjoint_sdk_activity_web_view", R.layout.gcjoint_sdk_activity_web_view)
        )

        webView = findViewById(ResourceUtil.getIdId(this,"web_view", R.id.web_view))
        titleView = findViewById(ResourceUtil.getIdId(this,"tv_title", R.id.tv_title))
        netTipView = findViewById(ResourceUtil.getIdId(this,"tv_net_tip", R.id.tv_net_tip))
        backView = findViewById(ResourceUtil.getIdId(this,"iv_back", R.id.iv_back))
        progressBar = findViewById(ResourceUtil.getIdId(this,"progress_bar", R.id.progress_bar))
        contentLayout = findViewById(ResourceUtil.getIdId(this, "webViewContent", R.id.webViewContent))

        // The theme parameter is appended before initWebView loads privacyUrl, so the first load
        // already carries it.
        if (domStorageEnabled) {
            privacyUrl = DarkModeUtil.appendThemeParam(AppContext.context, privacyUrl)
        }
        // An explicit title wins; page titles fill the header only when this is null or empty, as
        // checked in onPageFinished and onReceivedTitle.
        titleView?.text = privacyTitle
        backView?.setOnClickListener { onBackPressed() }

        if (DarkModeUtil.isDarkMode(this)) {
            webView?.setBackgroundColor(Color.BLACK)
        }
        if (window?.windowManager != null) {
            // In landscape or on a pad the content gets no top padding; in portrait it is pushed
            // below the status bar, which the window draws under with no layout limits and a
            // transparent color.
            if (Configuration.ORIENTATION_LANDSCAPE == resources.configuration.orientation || DeviceUtil.isPad()) {
                SDKLog.d("WVA", "onCreate ORIENTATION_LANDSCAPE")
            } else {
                val statusBarHeight = getStatusBarHeight()
                SDKLog.d("WVA", "onCreate ORIENTATION_PORTRAIT getStatusBarHeight -> $statusBarHeight")
                contentLayout?.setPadding(0, statusBarHeight, 0, 0)
            }
        }
        // Loaded once per instance; an empty array makes canOpenInner reject every host, so every
        // routed link goes to the browser.
        whiteList =
            AppContext.context.resources.getStringArray(
                ResourceUtil.getArrayId(
                    this,
                    "game_sdk_inner_web_white_list",
                    R.array.game_sdk_inner_web_white_list
                )
            )
        //初始化XWebView
        initWebView()
    }

    /**
     * applyOverrideConfiguration has to run here, before the activity's resources are first read,
     * or the platform rejects it; the override is built by ScreenUtil from the base context's
     * resources.
     */
    public override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        applyOverrideConfiguration(ScreenUtil.createOverrideConfiguration(base?.resources))
    }

    /**
     * Configures settings, starts loading privacyUrl if it is non-null, exposes this activity to
     * page scripts as honor_market, installs both clients and registers the named JS handlers
     * last. A null webView skips all of it.
     */
    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    private fun initWebView() {
        WebView.setWebContentsDebuggingEnabled(false)

        val settings = webView?.settings
        // Local file and content access, file-URL cross access and mixed content are all off;
        // JavaScript is on, DOM storage follows the intent flag, and pages are never served from
        // cache.
        if(settings != null){
            // 是否允许访问文件
            settings.allowFileAccess = false
            settings.allowFileAccessFromFileURLs = false
            settings.allowUniversalAccessFromFileURLs = false
            settings.allowContentAccess = false
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

            // 是否允许执行js脚本.
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = domStorageEnabled
            // 是否允许双指缩放
            settings.setSupportZoom(true)
            // 是否使用内置缩放
            settings.builtInZoomControls = true
            settings.useWideViewPort = true
            // 设置布局使其适合屏幕
            settings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
            settings.loadWithOverviewMode = true
            // 是否显示缩放按钮
            settings.displayZoomControls = false
            settings.pluginState = WebSettings.PluginState.ON_DEMAND
            // 不缓存
            settings.cacheMode = WebSettings.LOAD_NO_CACHE
        }

        webView?.apply {
            // A null privacyUrl loads nothing and the page stays blank.
            privacyUrl?.run {
                loadUrl(this)
            }
            addJavascriptInterface(this@WebViewActivity, "honor_market")
            webViewClient = object: BaseWebViewClient(this) {
                // Error path: hides the progress bar and the page and shows the network tip;
                // onPageStarted reverses this on the next load, so a later load restores the page.
                override fun onReceivedError(
                    view: WebView?,
                    errorCode: Int,
                    description: String?,
                    failingUrl: String?
                ) {
                    super.onReceivedError(view, errorCode, description, failingUrl)
                    progressBar?.visibility = View.GONE
                    webView?.visibility = View.GONE
                    netTipView?.visibility = View.VISIBLE
                }
                override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                    //只有当加载的网页是特殊来源时才自定义处理跳转
                    if (isSpecialWebSource()) {
                        SDKLog.i("WVA", "shouldOverrideUrlLoading")
                        val url: String? = request?.url?.toString()
                        if (url != null && !TextUtils.isEmpty(url)) {
                            //url是以http://、https://、ftp://、file://开头时自定义处理跳转
                            if (isHttpUrl(url)) {
                                if (canOpenInner(url)) {
                                    view?.loadUrl(url)
                                    return false
                                }
                                return openUrlOnBrowser(url)
                            }
                        }
                    }
                    return super.shouldOverrideUrlLoading(view, request)
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    val webTitle: String? = view?.title
                    if (!TextUtils.isEmpty(webTitle)) {
                        if (privacyTitle.isNullOrEmpty()) {
                            titleView?.text = webTitle
                        }
                    }
                }

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    netTipView?.visibility = View.GONE
                    webView?.visibility = View.VISIBLE
                    progressBar?.visibility = View.VISIBLE
                    // The bar starts at 10 until onProgressChanged reports real values.
                    progressBar?.progress = 10
                }
            }

            webChromeClient = object : WebChromeClient() {

                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                    super.onProgressChanged(view, newProgress)
                    progressBar?.progress = newProgress
                    // At 100 the bar is hidden 300 ms later through DelayedTaskRunner and focus
                    // moves to the page; any lower value shows the bar again.
                    if (newProgress >= 100) {
                        DelayedTaskRunner.postDelayed(
                            {
                                progressBar?.visibility = View.GONE
                            },
                            300L
                        )
                        webView?.requestFocus()
                    } else {
                        progressBar?.visibility = View.VISIBLE
                    }
                }

                // Same rule as onPageFinished: a non-empty page title replaces the header only
                // while privacyTitle is null or empty.
                override fun onReceivedTitle(view: WebView?, newTitle: String?) {
                    super.onReceivedTitle(view, newTitle)
                    if (!TextUtils.isEmpty(newTitle)) {
                        if (this@WebViewActivity.privacyTitle.isNullOrEmpty()) {
                            titleView?.text = newTitle
                        }
                    }
                }
            }
            isLongClickable = true
        }
        // Registered last, once webView and its clients are in place.
        registerJsHandlers()
    }

    // 来源为5或6的网页支持自定义处理跳转
    private fun isSpecialWebSource(): Boolean {
        return webSource == 5 || webSource == 6
    }

    /**
     * Applies immersive hide flags to the given view, adds FLAG_FULLSCREEN to the window, then
     * assigns SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN to the window's decor view, which is the same view
     * onCreate passes in. On Android P and later, content may also extend into short-edge display
     * cutouts.
     */
    fun fullScreen(view: View) {
        val sdkVersion = Build.VERSION.SDK_INT
        view.systemUiVisibility =
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        val fullscreenVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        window.decorView.systemUiVisibility = fullscreenVisibility
        if (sdkVersion >= Build.VERSION_CODES.P) {
            val lp = window.attributes
            lp.layoutInDisplayCutoutMode =
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            window.attributes = lp
        }
    }

    /**
     * Walks back through WebView history before closing; onKeyDown applies the same rule to the
     * back key.
     */
    @Suppress("OVERRIDE_DEPRECATION")
    override fun onBackPressed() {
        if (webView != null && webView?.canGoBack() == true) {
            webView?.goBack()
        } else {
            finish()
        }
    }

    /**
     * Only portrait re-applies the status bar padding; landscape leaves whatever padding is
     * already set.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            SDKLog.d("WVA", "onConfigurationChanged ORIENTATION_LANDSCAPE")
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            val statusBarHeight = getStatusBarHeight()
            SDKLog.d("WVA", "onConfigurationChanged ORIENTATION_PORTRAIT getStatusBarHeight -> $statusBarHeight")
            contentLayout?.setPadding(0, statusBarHeight, 0, 0)
        }
    }

    /**
     * Tear-down order: the WebView is stopped, released and destroyed first. The session is then
     * consulted for the dismiss listener and pending dialogs, SessionManager is told the web view
     * is gone, and super runs last.
     */
    public override fun onDestroy() {
        webView?.apply {
            stopLoading()
            release()
            removeAllViews()
            destroy()
            webChromeClient = null

        }
        webView = null
        // The dismiss listener stored in the session record fires only when this page was launched
        // as the last dialog.
        getFinishListener()?.run {
            if (lastDialog == true) {
                SDKLog.d("WVA", "listener finish")
                this.onDismiss()
            }
        }
        // For dialogHostType 1, a pending dialog for the game package is shown and activated again
        // before the activity count is popped; other host types leave the count untouched.
        getHostSession()?.run {
            SDKLog.d("WVA", "activity count = ${SessionManager.getRecord(packageName)?.activityCount() ?: 0}")
            if (dialogHostType == 1) {
                if (SessionManager.hasPendingDialog(packageName)) {
                    this.dialogController.show()
                    this.dialogController.setActive(true)
                }
                SessionManager.popActivity(packageName)
            }
        } ?: SDKLog.d("WVA", "session is null")
        SessionManager.onWebViewDestroyed(packageName)
        super.onDestroy()
    }


    /**
     * Returns true for the back key after going back or finishing, so super is not called for it.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView != null && webView?.canGoBack() == true) {
                webView?.goBack()
            } else {
                finish()
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    public override fun onStart() {
        super.onStart()
        // Attaches the web view cache to the host session's context while the page is visible;
        // onStop detaches it again.
        getHostSession()?.run { WebViewCache.attach(this.hostContext()) } ?: SDKLog.d("WVA", "onStart session is null")
    }

    public override fun onStop() {
        super.onStop()
        WebViewCache.detach()
    }

    /**
     * Three handlers by name: the first two accept their request and do nothing with it, and the
     * risk-control one replies at once through its callback.
     */
    private fun registerJsHandlers() {
        webView?.registerHandler("request_activities_config") { params, callback -> onActivitiesConfigRequest(params, callback) }

        webView?.registerHandler("dialog_onclick_cancel") { params, callback -> onDialogCancel(params, callback) }

        // 请求风控数据
        webView?.registerHandler("request_risk_control_params") { params, callback -> replyEmpty(params, callback) }
    }

    companion object {
        /**
         * Process-wide launch keys, added by each launch method and removed by the onCreate that
         * consumes them. The set starts empty in a new process, so an activity restored there is
         * finished.
         */
        private val activeIntentKeys = HashSet<Int>()

        private fun onActivitiesConfigRequest(
            requestParamsJson: String?,
            callback: JsCallback
        ) {
            //do nothing
        }


        private fun onDialogCancel(requestParamsJson: String?, callback: JsCallback) {
            //do nothing
        }

        /**
         * Ignores the request and completes the callback immediately with an empty payload.
         */
        private fun replyEmpty(requestParamsJson: String?, callback: JsCallback) {
            callback.onCallBack("")
        }

        /**
         * Starts this activity in the host package named by the session without DOM storage or
         * last-dialog extras, so onCreate uses true and false for them. The session record gets no
         * dismiss listener and the activity count is not pushed.
         */
        fun launchDialogWebView(
            source: Int,
            privacyUrl: String?,
            privacyTitle: String?,
            authSession: AuthSession,
            dialogHostType: Int
        ) {
            // The key is registered before the intent is started, so the new activity's onCreate
            // finds it; a new record is then stored under the game package name.
            val intentKey = Random.Default.nextInt()
            activeIntentKeys.add(intentKey)
            val componentName =
                ComponentName(
                    authSession.hostPackageName(),
                    "com.hihonor.gamecenter.fallback.core.activity.WebViewActivity"
                )
            Intent().apply {
                component = componentName
                putExtra("privacy_url", privacyUrl)
                putExtra("privacy_title", privacyTitle)
                putExtra("dialog_host_type", dialogHostType)
                putExtra("web_activity_intent_key", intentKey)
                putExtra("game_package_name", authSession.gamePackageName())
                putExtra("web_activity_intent_start_web_source_key", source)
            }.run {
                val sessionRecord = SessionRecord(authSession.gamePackageName(), authSession, 0, null)
                SessionManager.putRecord(authSession.gamePackageName(), sessionRecord)
                authSession.activityStarter.startActivity(this)
            }
        }

        /**
         * Full launch: like launchDialogWebView, but it also passes the DOM storage and
         * last-dialog flags, stores the dismiss listener in the session record and pushes the game
         * package's activity count before starting.
         */
        fun launchWebView(
            source: Int,
            privacyUrl: String?,
            privacyTitle: String?,
            domStorageEnabled: Boolean = true,
            authSession: AuthSession,
            dismissListener: DismissListener? = null,
            isLastDialog: Boolean? = false,
            dialogHostType: Int
        ) {
            val intentKey = Random.Default.nextInt()
            activeIntentKeys.add(intentKey)
            val componentName =
                ComponentName(
                    authSession.hostPackageName(),
                    "com.hihonor.gamecenter.fallback.core.activity.WebViewActivity"
                )
            Intent().apply {
                component = componentName
                putExtra("privacy_url", privacyUrl)
                putExtra("privacy_title", privacyTitle)
                putExtra("is_dom_storage_enabled", domStorageEnabled)
                putExtra("is_last_dialog", isLastDialog)
                putExtra("dialog_host_type", dialogHostType)
                putExtra("web_activity_intent_key", intentKey)
                putExtra("game_package_name", authSession.gamePackageName())
                putExtra("web_activity_intent_start_web_source_key", source)
            }.run {
                val sessionRecord =
                    SessionRecord(authSession.gamePackageName(), authSession, 0, dismissListener)
                SessionManager.putRecord(authSession.gamePackageName(), sessionRecord)
                SessionManager.pushActivity(authSession.gamePackageName())
                authSession.activityStarter.startActivity(this)
            }
        }

    }

    /**
     * Both session getters read the record stored by the launch methods under packageName, and
     * both return null when no record exists.
     */
    private fun getFinishListener(): DismissListener? {
        return SessionManager.getRecord(packageName)?.dismissListener()
    }

    private fun getHostSession(): AuthSession? {
        return SessionManager.getRecord(packageName)?.session()
    }

    /**
     * Reads the platform status_bar_height dimension by name and returns 0 when the resource is
     * missing, which leaves the content without top padding.
     */
    @SuppressLint("InternalInsetResource")
    fun getStatusBarHeight(): Int {
        val resources = this.resources
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        var height = 0
        if (resourceId > 0) {
            height = resources.getDimensionPixelSize(resourceId)
        }
        return height
    }

    /**
     * Lets the window draw under the system bars with a transparent status bar; in portrait, the
     * top padding from getStatusBarHeight keeps content below it.
     */
    fun setupWindowFlags() {
        window?.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window?.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )
        window?.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window?.statusBarColor = Color.TRANSPARENT
    }

    /**
     * 判断url是否是http、https、ftp或file开头的协议地址
     * @param url url
     * @return 判断结果
     */
    private fun isHttpUrl(url: String?): Boolean {
        if (TextUtils.isEmpty(url)) {
            return false
        }
        val regex = "^(http://|https://|ftp://|file://)"
        val pattern = Pattern.compile(regex)
        return pattern.matcher(url).find()
    }

    /**
     * 判断url是否是内部请求
     *
     * 　@param url 请求地址
     *
     * @return 判断结果
     */
    private fun canOpenInner(url: String?): Boolean {
        var host = ""
        val regex = "[\\\\#]"
        if (TextUtils.isEmpty(url)) {
            return false
        }
        val checkUrl = url?.replace(regex.toRegex(), "/")
        try {
            // java.net.URL rejects unknown protocols and bad syntax with MalformedURLException,
            // which counts as not inner.
            val hostUrl = URL(checkUrl)
            host = hostUrl.host
        } catch (e: MalformedURLException) {
            SDKLog.e("WVA", " canOpenInner error:${e.message}")
            return false
        }
        if (host.isNotEmpty()) {
            for (item in whiteList) {
                // Pattern.matches needs the whole host to match the entry, so an entry a\.example
                // does not accept sub.a.example.
                if (Pattern.matches(item, host)) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * 强制使用浏览器打开网页
     */
    private fun openUrlOnBrowser(url: String?): Boolean {
        //打开浏览器
        return try {
            // Started through the host session's activity starter with a new-task flag; any
            // exception yields false, so the WebView loads the URL itself.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            val callerSession = getHostSession()
            callerSession?.activityStarter?.startActivity(intent)
            true
        } catch (e: Throwable) {
            SDKLog.d("WVA", "openUrlOnBrowser:${e.message}")
            false
        }
    }

}
