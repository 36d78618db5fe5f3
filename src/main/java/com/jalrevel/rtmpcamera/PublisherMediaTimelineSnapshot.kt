/*
 * Holds a publisher epoch ID, reconnect epoch count and elapsed media milliseconds together as one
 * immutable value.
 */
package com.jalrevel.rtmpcamera

data class PublisherMediaTimelineSnapshot(
    val publisherEpochId: String,
    val reconnectEpoch: Int,
    val mediaElapsedMs: Long
)
