package com.hihonor.gamecenter.fallback.core.dialog.business.base

import android.app.Dialog
import android.content.ComponentCallbacks
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Window
import android.view.WindowManager
import com.hihonor.gamecenter.fallback.core.dialog.DialogTask
import com.hihonor.gamecenter.fallback.core.utils.DeviceUtil
import com.hihonor.gamecenter.gamesdk.sdk.aar.R
import com.hihonor.gamecenter.gamesdk.sdk.resource.ResourceUtil
import common.DimensionUtil

/**
 * The base of the SDK's dialogs: the window's width and animation, the screen-size changes, and
 * the ways to close without the exit animation.
 */
open class BaseDialog(context: Context) : Dialog(context) {

    /** The window's width in dp in landscape or on a tablet, unless [useCustomWidth]. */
    open var horizontalWidth: Int = 336

    /** True when the dialog sizes its window itself. */
    open var useCustomWidth: Boolean = false

    /** True when the dialog animates its window itself. */
    open val useCustomAnimation: Boolean = false

    /** The task the dialog controller recorded for this dialog when it created it. */
    var dialogTask: DialogTask? = null

    val screenWidth: Int
        get() = context.resources.displayMetrics.widthPixels

    val screenHeight: Int
        get() = context.resources.displayMetrics.heightPixels

    private var screenWidthDp = 0
    private var screenHeightDp = 0

    private val screenCallbacks = object : ComponentCallbacks {
        override fun onConfigurationChanged(newConfig: Configuration) {
            if (newConfig.screenWidthDp != screenWidthDp || newConfig.screenHeightDp != screenHeightDp) {
                screenWidthDp = newConfig.screenWidthDp
                screenHeightDp = newConfig.screenHeightDp
                onScreenSizeChanged()
            }
        }

        @Deprecated("Deprecated in Java")
        override fun onLowMemory() = Unit
    }

    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        // The window draws nothing of its own: each dialog's layout draws its card.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    fun isLandscape(): Boolean =
        context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    /**
     * Sets the window up once onCreate, and the content that it sets, are done: installing a
     * floating window's decor resets its layout to wrap content.
     */
    override fun onStart() {
        super.onStart()
        setWindowConfig(window)
        val config = context.resources.configuration
        screenWidthDp = config.screenWidthDp
        screenHeightDp = config.screenHeightDp
        context.applicationContext.registerComponentCallbacks(screenCallbacks)
    }

    override fun onStop() {
        context.applicationContext.unregisterComponentCallbacks(screenCallbacks)
        super.onStop()
    }

    /**
     * Called when the screen's size really changes; the window is set up again for it.
     */
    open fun onScreenSizeChanged() {
        setWindowConfig(window)
    }

    /**
     * The dialog animation unless [useCustomAnimation]; [horizontalWidth] dp wide in landscape or
     * on a tablet, else the screen's width in px (the dialogs size their covers from it), unless
     * [useCustomWidth].
     */
    fun setWindowConfig(window: Window?) {
        window ?: return
        if (!useCustomAnimation) {
            window.setWindowAnimations(
                ResourceUtil.getStyleId(context, "game_sdk_dialog_animation", R.style.game_sdk_dialog_animation),
            )
        }
        if (!useCustomWidth) {
            val width = if (isLandscape() || DeviceUtil.isPad()) {
                DimensionUtil.dp2px(horizontalWidth)
            } else {
                screenWidth
            }
            window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }

    /**
     * Closes through the dialog's own dismiss(), without the exit animation.
     */
    fun dismissImmediately() {
        window?.setWindowAnimations(0)
        dismiss()
    }

    /**
     * Closes the window at once, without the subclass's dismiss(), when the user leaves for
     * another app or page.
     */
    fun dismissFromUserClickToJumpToOtherApp() {
        window?.setWindowAnimations(0)
        super.dismiss()
    }
}
