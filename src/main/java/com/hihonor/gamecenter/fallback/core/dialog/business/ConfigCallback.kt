package com.hihonor.gamecenter.fallback.core.dialog.business

import com.hihonor.gamecenter.fallback.core.bean.LoginRealNameActivityConfig

/**
 * Receives the session's login and real-name activity config from its config repository.
 */
interface ConfigCallback {
    fun onConfigReady(config: LoginRealNameActivityConfig?)

    fun onError(error: Throwable?)
}
