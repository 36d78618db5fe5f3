/*
 * Snapshot of a publisher's sent and dropped frame totals and its media rates.
 */
package com.jalrevel.rtmpcamera

data class PublisherMediaCounters(
    val sentAudioFrames: Long?,
    val sentVideoFrames: Long,
    val videoFramesPerSecond: Int,
    val audioSampleRate: Int = 44_100,
    val droppedAudioFrames: Long = 0L
)
