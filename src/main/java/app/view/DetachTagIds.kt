package app.view

import com.hihonor.gamecenter.gamesdk.sdk.aar.R

/**
 * View-tag keys of the detach helpers; tag keys must be resource ids.
 */
internal object DetachTagIds {
    val listenerHolderTag: Int = R.id.detach_listener_holder_tag
    val flagTag: Int = R.id.detach_flag_tag
}
