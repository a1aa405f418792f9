package com.hihonor.gamecenter.gamesdk.sdk.resource

import android.content.Context

/**
 * Finds a resource by name in the context's package, so that a host that merges the SDK's
 * resources under its own package still finds them; the SDK's own R value is the fallback.
 */
object ResourceUtil {
    @JvmStatic
    fun getIdId(context: Context, name: String, fallback: Int): Int = find(context, name, "id", fallback)

    @JvmStatic
    fun getLayoutId(context: Context, name: String, fallback: Int): Int = find(context, name, "layout", fallback)

    @JvmStatic
    fun getStringId(context: Context, name: String, fallback: Int): Int = find(context, name, "string", fallback)

    @JvmStatic
    fun getColorId(context: Context, name: String, fallback: Int): Int = find(context, name, "color", fallback)

    @JvmStatic
    fun getDimenId(context: Context, name: String, fallback: Int): Int = find(context, name, "dimen", fallback)

    @JvmStatic
    fun getDrawableId(context: Context, name: String, fallback: Int): Int = find(context, name, "drawable", fallback)

    @JvmStatic
    fun getStyleId(context: Context, name: String, fallback: Int): Int = find(context, name, "style", fallback)

    @JvmStatic
    fun getPluralsId(context: Context, name: String, fallback: Int): Int = find(context, name, "plurals", fallback)

    @JvmStatic
    fun getArrayId(context: Context, name: String, fallback: Int): Int = find(context, name, "array", fallback)

    private fun find(context: Context, name: String, type: String, fallback: Int): Int {
        val id = context.resources.getIdentifier(name, type, context.packageName)
        return if (id != 0) id else fallback
    }
}
