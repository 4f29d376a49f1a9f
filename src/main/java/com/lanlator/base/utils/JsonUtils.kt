/*
 * One shared Gson instance for parsing the backend's JSON replies.
 */
package com.lanlator.base.utils

import com.google.gson.Gson

object JsonUtils {
    val json = Gson()
}
