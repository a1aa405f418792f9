package com.hihonor.gamecenter.fallback.core.picasso

import com.squareup.picasso.Callback

/**
 * Told whether an image given to [PicassoLoader] was loaded into its view.
 */
interface PicassoCallback : Callback {
    override fun onSuccess()

    override fun onError()
}
