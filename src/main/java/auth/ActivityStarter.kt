package auth

import android.content.Intent

/**
 * Starts the activities that the SDK opens (its web page, the browser, other apps).
 */
fun interface ActivityStarter {
    fun startActivity(intent: Intent)
}
