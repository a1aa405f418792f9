package game

import android.app.Activity
import android.os.Bundle
import com.moloco.sdk.acm.http.DefaultApi
import com.moloco.sdk.acm.http.HttpClientConfig
import com.moloco.sdk.acm.http.HttpClientFactory
import com.quarovio.shared.anrwatcher.ANRWatcher
import com.unity3d.player.UnityPlayer

/** Stands for the game: it plays Unity's part for the ANR watcher and sets up the SDK's HTTP client. */
class GameActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The client from the factory and the base URL, configured once; the api is built from them.
        HttpClientConfig.instance.configure(HttpClientFactory.instance.invoke(), "http://127.0.0.1:8080/metrics")
        println("api URL: " + (HttpClientConfig.instance.api as DefaultApi).apiUrl)

        // Unity's part: the player's current activity, then the watcher.
        UnityPlayer.currentActivity = this
        ANRWatcher.initialize()
    }

    /** Blocks this UI thread for good; past the shortened timeout the watcher reports it, relaunches the game
     *  and ends the process. */
    fun freeze() {
        ANRWatcher.getInstance().reconfigure(1, 300)
        ANRWatcher.getInstance().forceANR()
    }
}
