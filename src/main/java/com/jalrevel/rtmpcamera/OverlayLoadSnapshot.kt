/*
 * Immutable value pairing an overlay URL with its load phase, generation and failure count.
 */
package com.jalrevel.rtmpcamera

internal data class OverlayLoadSnapshot(
    val url: String?,
    val phase: OverlayLoadPhase,
    val generation: Long,
    val failureCount: Int
)
