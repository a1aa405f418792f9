package com.hihonor.gamecenter.fallback.core.utils

import com.google.gson.Gson

/** JSON through Gson. */
object JsonUtils {
    private val gson = Gson()

    fun toJson(value: Any?): String = gson.toJson(value)

    /** The object read from [json], or null when it is null or not JSON of that shape. */
    fun <T> fromJson(json: String?, clazz: Class<T>): T? =
        try {
            gson.fromJson(json, clazz)
        } catch (e: RuntimeException) {
            null
        }
}
