/*
 * Chooses old recording sessions for removal purely from their timestamps, reading no files and
 * deleting nothing.
 */
package com.jalrevel.rtmpcamera

/**
 * Returns the recording sessions, other than [keepSessionId], whose end (or creation) time lies
 * more than [maxAgeMs] before [nowMs]. Oldest are offered first.
 */
object OfflineRecordingRetention {
    /**
     * Sessions without segments have a null endMs and are aged from createdAtMs; the test is
     * strict, so with maxAgeMs of 7 days a session ended exactly 7 days before nowMs is not
     * returned.
     */
    fun deletable(
        sessions: List<OfflineRecordingSession>,
        /** Session id to never return, or null. */
        keepSessionId: String?,
        /** A session is only deletable once [maxAgeMs] has passed since its end (or creation). */
        maxAgeMs: Long,
        /** Current time in the same domain as session timestamps. */
        nowMs: Long,
    ): List<OfflineRecordingSession> =
        sessions
            .filter { it.id != keepSessionId }
            .filter { (it.endMs ?: it.createdAtMs).let { endedAt -> nowMs - endedAt > maxAgeMs } }
            .sortedBy { it.endMs ?: it.createdAtMs }
}
