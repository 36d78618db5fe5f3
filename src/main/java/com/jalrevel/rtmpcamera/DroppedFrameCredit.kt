/*
 * AAC frames the sender dropped never reach the server, yet the media time they covered has
 * passed. The credit adds them back to the sent count so the audio clock keeps pace with time.
 */
package com.jalrevel.rtmpcamera

internal class DroppedFrameCredit {
    private var lastSent = 0L
    private var lastDropped = 0L
    private var credit = 0L

    /** Returns the frames dropped since the sender's sent count last started from zero. */
    fun observe(sentAudioFrames: Long, droppedAudioFrames: Long): Long {
        val dropped = droppedAudioFrames.coerceAtLeast(0L)
        // A sent count that falls back means a new sender, whose count owes nothing to old drops.
        if (sentAudioFrames < lastSent) credit = 0L
        // A dropped count that falls back alone was reset by the sender; what it counted before
        // stays credited.
        credit += if (dropped >= lastDropped) dropped - lastDropped else dropped
        lastSent = sentAudioFrames
        lastDropped = dropped
        return credit
    }
}
