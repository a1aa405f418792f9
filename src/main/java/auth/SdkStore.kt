package auth

import android.content.Context

/**
 * What the SDK keeps on the device for the game's users.
 */
class SdkStore(context: Context) {
    private val prefs = context.getSharedPreferences("game_sdk_store", Context.MODE_PRIVATE)

    /** Records that the user [uid] has been told what the permissions are for. */
    fun grantPermission(uid: String?) {
        prefs.edit().putBoolean("permission_granted_$uid", true).apply()
    }
}
