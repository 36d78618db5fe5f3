/*
 * Immutable value giving the overlay URL and generation to retry, and the delay before retrying.
 */
package com.jalrevel.rtmpcamera

internal data class OverlayRetryPlan(
    val url: String,
    val generation: Long,
    val delayMs: Long
)
