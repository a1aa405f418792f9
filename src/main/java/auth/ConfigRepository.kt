package auth

import com.hihonor.gamecenter.fallback.core.bean.LoginRealNameActivityConfig
import com.hihonor.gamecenter.fallback.core.dialog.business.ConfigCallback

/**
 * The session's login and real-name activity config, as the game gave it. It is delivered before
 * [requestConfig] returns; without one, nothing is delivered.
 */
class ConfigRepository {
    var config: LoginRealNameActivityConfig? = null

    fun requestConfig(callback: ConfigCallback) {
        config?.let { callback.onConfigReady(it) }
    }
}
