/*
 * Holds the values compared by shouldCompleteAutoliveCapture.
 */
package com.jalrevel.rtmpcamera

internal data class AutoliveCaptureCompletion(
    val revision: String?,
    val streamAttempt: Int,
    val sessionId: String?,
    val cameraSelection: Int,
    val credentialEpoch: Long,
)
