package com.hihonor.gamecenter.fallback.core.dialog

import android.content.Context
import auth.AuthSession
import callback.Callback
import com.hihonor.gamecenter.fallback.core.dialog.business.base.BaseDialog

/**
 * Creates one dialog for the session's dialog controller, which sets [context] to the host
 * activity before [create], and runs [initBlock] once the dialog is created.
 */
abstract class DialogFactory<T : BaseDialog?>(
    val session: AuthSession,
    val hostType: Int = 0,
    val initBlock: Callback<*>? = null,
) {
    var context: Context? = null

    abstract fun create(): T
}
