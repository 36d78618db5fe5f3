/*
 * Reads trimmed text, treating missing, blank or any-case "null" text as absent.
 */
package com.jalrevel.rtmpcamera

import org.json.JSONObject

internal fun JSONObject.textOrNull(key: String): String? =
    optString(key)
        .trim()
        .takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
