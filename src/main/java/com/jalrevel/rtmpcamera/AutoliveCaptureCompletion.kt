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

/**
 * A capture completion applies only when stream attempt, credential epoch, session and camera
 * selection all match and the requested revision may be applied over the current one.
 */
internal fun shouldCompleteAutoliveCapture(
    requested: AutoliveCaptureCompletion,
    current: AutoliveCaptureCompletion,
): Boolean =
    requested.streamAttempt == current.streamAttempt &&
        requested.credentialEpoch == current.credentialEpoch &&
        requested.sessionId == current.sessionId &&
        requested.cameraSelection == current.cameraSelection &&
        shouldApplyAutoliveServerRevision(requested.revision, current.revision)
