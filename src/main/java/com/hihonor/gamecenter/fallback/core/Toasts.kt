package com.hihonor.gamecenter.fallback.core

import android.app.Activity
import android.widget.Toast
import com.hihonor.gamecenter.gamesdk.common.framework.data.ToastBean

/**
 * Shows the toast over this activity, on its main thread.
 */
fun Activity.showToast(bean: ToastBean) {
    runOnUiThread { Toast.makeText(this, bean.text, bean.duration).show() }
}
