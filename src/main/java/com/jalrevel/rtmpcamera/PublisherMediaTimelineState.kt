/*
 * Records one target's publisher timeline as an immutable value: epoch and reconnect counters,
 * media-time bases, raw audio and video frame counts, clock source and an update timestamp.
 */
package com.jalrevel.rtmpcamera

data class PublisherMediaTimelineState(
    val targetId: String,
    val credentialScope: String,
    val logicalBroadcastId: String?,
    val awaitingContinuation: Boolean,
    val processInstanceId: String,
    val publisherEpochId: String,
    val reconnectEpoch: Int,
    val reconnectInProgress: Boolean,
    val epochBaseMediaMs: Long,
    val lastMediaElapsedMs: Long,
    val clockSource: String?,
    val sourceCounterOrigin: Long,
    val lastRawAudioFrames: Long,
    val lastRawVideoFrames: Long,
    val updatedAtEpochMs: Long
)
