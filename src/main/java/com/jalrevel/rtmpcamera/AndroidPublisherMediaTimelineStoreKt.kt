/*
 * Builds replacement copies of a pending publisher stop timeline. One copy moves the stop onto
 * another session and credential epoch; the other only re-freezes its two heartbeat bodies. Both
 * take a caller-supplied refreeze function and return null when it fails. Because copy makes a new
 * value, the receiver is left unchanged either way.
 */
@file:JvmName("AndroidPublisherMediaTimelineStoreKt")

package com.jalrevel.rtmpcamera

/**
 * Rebinds a disjoint stop onto the replacement's authoritative session and
 * credential epoch and re-freezes the heartbeat bodies. A [refreezeBody] that
 * returns null fails the rebind closed.
 */
internal fun PendingPublisherStopTimeline.reboundTo(
    authoritativeSessionId: String,
    authoritativeContinuingLogicalBroadcast: Boolean,
    authoritativeCredentialEpoch: Long,
    refreezeBody: (body: String, sessionIdToken: String?) -> String?,
): PendingPublisherStopTimeline? {
    // Trimming first means a whitespace-only id is rejected and a padded id still matches
    // stopSessionId below.
    val sessionId = authoritativeSessionId.trim()
    if (sessionId.isBlank()) {
        return null
    }
    if (sessionId == stopSessionId) {
        // The blocker already targets the authoritative session: nothing to
        // freeze, so only the continuation state and epoch are inherited.
        return copy(
            continuingLogicalBroadcast = authoritativeContinuingLogicalBroadcast,
            credentialEpoch = authoritativeCredentialEpoch,
        )
    }
    // The exact body is re-frozen with the new session id and the detached one with no session
    // token. Either null aborts before copy, so a half-rebound timeline is never returned.
    val exact = refreezeBody(exactHeartbeatBodyJson, sessionId) ?: return null
    val detached = refreezeBody(detachedHeartbeatBodyJson, null) ?: return null
    return copy(
        stopSessionId = sessionId,
        continuingLogicalBroadcast = authoritativeContinuingLogicalBroadcast,
        exactHeartbeatBodyJson = exact,
        detachedHeartbeatBodyJson = detached,
        credentialEpoch = authoritativeCredentialEpoch,
    )
}

/**
 * Re-freezes both stored heartbeat bodies with fresh ordering. If either body
 * cannot be re-frozen, neither is replaced.
 */
internal fun PendingPublisherStopTimeline.withFreshHeartbeatOrdering(
    refreezeBody: (body: String, sessionIdToken: String?) -> String?,
): PendingPublisherStopTimeline? {
    val exact = refreezeBody(exactHeartbeatBodyJson, stopSessionId) ?: return null
    val detached = refreezeBody(detachedHeartbeatBodyJson, null) ?: return null
    return copy(
        exactHeartbeatBodyJson = exact,
        detachedHeartbeatBodyJson = detached,
    )
}
