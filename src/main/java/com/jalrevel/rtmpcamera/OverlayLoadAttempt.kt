package com.jalrevel.rtmpcamera

/** One load attempt of an overlay page, with its generation and timeout. */
internal data class OverlayLoadAttempt(
    val url: String,
    val generation: Long,
    val timeoutMs: Long
)
