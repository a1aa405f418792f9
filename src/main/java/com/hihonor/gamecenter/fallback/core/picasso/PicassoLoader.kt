package com.hihonor.gamecenter.fallback.core.picasso

import android.content.Context
import com.squareup.picasso.Picasso
import com.squareup.picasso.RequestCreator

/**
 * Loads remote images into views through Picasso: `PicassoLoader.with(context).load(context, url)`,
 * then `placeholder`, `error` and `into(view)` or `into(view, PicassoCallback)`.
 */
class PicassoLoader private constructor(private val picasso: Picasso) {

    /**
     * A null or empty url loads nothing, so the view shows the placeholder.
     */
    fun load(context: Context, url: String?): RequestCreator =
        picasso.load(if (url.isNullOrEmpty()) null else url)

    companion object {
        @JvmStatic
        fun with(context: Context): PicassoLoader = PicassoLoader(Picasso.with(context))
    }
}
