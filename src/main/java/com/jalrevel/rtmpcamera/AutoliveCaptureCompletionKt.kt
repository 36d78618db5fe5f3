@file:JvmName("AutoliveCaptureCompletionKt")

package com.jalrevel.rtmpcamera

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
