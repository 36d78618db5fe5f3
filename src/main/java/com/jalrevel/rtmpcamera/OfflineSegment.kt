/*
 * One recorded video file with its wall-clock start and duration in milliseconds; wallEndMs adds
 * them.
 */
package com.jalrevel.rtmpcamera

data class OfflineSegment(
    val fileName: String,
    val wallStartMs: Long,
    val durationMs: Long,
    val sourceUri: String? = null
) {
    val wallEndMs: Long get() = wallStartMs + durationMs
}
