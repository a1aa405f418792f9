package game

import android.app.Activity
import android.os.Bundle
import auth.AuthSession
import com.hihonor.gamecenter.fallback.core.dialog.business.NetworkErrorDialog
import com.moloco.sdk.acm.http.DefaultApi
import com.moloco.sdk.acm.http.HttpClientConfig
import com.moloco.sdk.acm.http.HttpClientFactory
import com.quarovio.shared.anrwatcher.ANRWatcher
import com.unity3d.player.UnityPlayer
import dialoglistener.SettingListener

/** Stands for the game: it shows an SDK dialog, plays Unity's part for the ANR watcher and sets up the SDK's HTTP
 *  client. */
class GameActivity : Activity() {
    /** The game's session with the SDK; its events are printed. */
    val session by lazy { AuthSession(this, "com.example.game", eventSink = { println("event: $it") }) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The client from the factory and the base URL, configured once; the api is built from them.
        HttpClientConfig.instance.configure(HttpClientFactory.instance.invoke(), "http://127.0.0.1:8080/metrics")
        println("api URL: " + (HttpClientConfig.instance.api as DefaultApi).apiUrl)

        // Unity's part: the player's current activity, then the watcher.
        UnityPlayer.currentActivity = this
        ANRWatcher.initialize()
    }

    /** Queues the SDK's network error dialog, as a game does when it finds no network. */
    fun showNetworkError() {
        session.dialogController.enqueue(NetworkErrorDialog.NetworkErrorDialogFactory(session, object : SettingListener {
            override fun onGoSetting() = println("callback: onGoSetting")

            override fun onDismissed() = println("callback: onDismissed")
        }))
    }

    /** Blocks this UI thread for good; past the shortened timeout the watcher reports it, relaunches the game
     *  and ends the process. */
    fun freeze() {
        ANRWatcher.getInstance().reconfigure(1, 300)
        ANRWatcher.getInstance().forceANR()
    }
}
