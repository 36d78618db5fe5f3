/*
 * Keeps a persisted media-time value for each publishing target that only moves forward across
 * reconnects, publisher replacements, pauses and process restarts, and returns snapshots of epoch
 * id, reconnect count and elapsed milliseconds. Every public entry point loads the target's state
 * from the store, builds a new immutable copy and writes it back, durably where the caller asks.
 * sample is the core step: lifecycle methods call it first to fold in the final sender counters,
 * then reload the saved state and change the epoch or flags on top of it. Every epoch change goes
 * through rotate, which carries the elapsed time forward as the new base. An in-memory map of
 * dropped-frame credits sits beside the store and is cleared whenever an epoch or chain starts
 * over.
 */
package com.jalrevel.rtmpcamera

import java.util.UUID

class PublisherMediaTimeline(
    private val store: PublisherMediaTimelineStateStore,
    private val processInstanceId: () -> String,
    private val credentialScope: () -> String,
    private val nowEpochMs: () -> Long = { System.currentTimeMillis() },
    private val newEpochId: () -> String = { UUID.randomUUID().toString() }
) {
    // This map lives only in memory, keyed by trimmed target id, and is lost on restart. newState
    // and rotate remove a target's entry, so a credit never spans two epochs.
    private val dropCredits = mutableMapOf<String, DroppedFrameCredit>()

    // Returns null for a blank target. A stored state is reused only if it has the current
    // credential scope and was updated within STALE_LOGICAL_BROADCAST_MS of now; otherwise it is
    // treated as absent, so a state last touched 37 hours ago starts a new chain. The save here is
    // not durable.
    @Synchronized
    fun startOrResume(targetId: String, logicalBroadcastId: String? = null): PublisherMediaTimelineSnapshot? {
        val normalizedTarget = targetId.trim()
        if (normalizedTarget.isBlank()) return null
        // A blank broadcast id is treated as no broadcast id.
        val normalizedBroadcastId = logicalBroadcastId?.trim()?.takeIf { it.isNotEmpty() }
        val now = nowEpochMs()
        val process = processInstanceId()
        val scope = credentialScope()
        var state = store.load(normalizedTarget)?.takeIf {
            it.credentialScope == scope &&
                now - it.updatedAtEpochMs <= STALE_LOGICAL_BROADCAST_MS
        }?.copy(updatedAtEpochMs = now)
        // With no broadcast id, the loaded chain is kept as it is, whether it is bound to a
        // broadcast or not.
        if (normalizedBroadcastId != null) {
            state = when {
                state == null -> newState(
                    normalizedTarget, scope, process, now, normalizedBroadcastId
                )
                // An unbound chain adopts the requested broadcast id.
                state.logicalBroadcastId == null ->
                    state.copy(logicalBroadcastId = normalizedBroadcastId)
                // The same broadcast resumes its current media epoch.
                state.logicalBroadcastId == normalizedBroadcastId ->
                    state.copy(awaitingContinuation = false)
                // A chain awaiting continuation can be claimed once by a
                // different broadcast id; any other chain starts over.
                state.awaitingContinuation -> state.copy(
                    logicalBroadcastId = normalizedBroadcastId,
                    awaitingContinuation = false
                )
                else -> newState(
                    normalizedTarget, scope, process, now, normalizedBroadcastId
                )
            }
        }
        // State can only be null here when no broadcast id was given, so the fresh chain is
        // unbound.
        state = state ?: newState(normalizedTarget, scope, process, now)
        // A state written by another process starts a new epoch so its
        // persisted counter baseline is not reused.
        if (state.processInstanceId != process) state = rotate(state, process, now)
        store.save(state)
        return state.snapshot()
    }

    // Returns null for a blank target or when neither clock is usable: audio needs a non-null sent
    // count and a positive sample rate, and video needs a positive frame rate. The stored state is
    // written as a side effect, and with durable a failed commit also yields null.
    @Synchronized
    fun sample(
        targetId: String,
        counters: PublisherMediaCounters,
        durable: Boolean = false
    ): PublisherMediaTimelineSnapshot? {
        val normalizedTarget = targetId.trim()
        val hasAudioClock = counters.sentAudioFrames != null &&
            counters.audioSampleRate > 0
        if (normalizedTarget.isBlank() ||
            (!hasAudioClock && counters.videoFramesPerSecond <= 0)
        ) return null
        val now = nowEpochMs()
        val process = processInstanceId()
        val scope = credentialScope()
        // Unlike startOrResume, this method replaces a missing, stale or foreign-scope state right
        // here, so sample alone can start a chain.
        var state = store.load(normalizedTarget)?.takeIf {
            it.credentialScope == scope &&
                now - it.updatedAtEpochMs <= STALE_LOGICAL_BROADCAST_MS
        } ?: newState(normalizedTarget, scope, process, now)
        if (state.processInstanceId != process) {
            state = rotate(state, process, now)
        }
        // Negative counts are clamped to zero. The credit returned by the target's
        // DroppedFrameCredit is added to the audio count only when audio drives the clock.
        val rawAudio = counters.sentAudioFrames?.coerceAtLeast(0L) ?: 0L
        val audio = if (hasAudioClock) {
            val credit = dropCredits.getOrPut(normalizedTarget) { DroppedFrameCredit() }
            credit.observe(rawAudio, counters.droppedAudioFrames) + rawAudio
        } else {
            rawAudio
        }
        val rawVideo = counters.sentVideoFrames.coerceAtLeast(0L)
        val preferredClock = if (hasAudioClock) AUDIO_CLOCK else VIDEO_CLOCK
        // Switching clocks rotates the epoch and sets the origin to the new clock's current count,
        // so frames sent before the switch add no time; if video is at 900 frames, the next epoch
        // counts from 900. A first sample just records the clock.
        if (state.clockSource != null && state.clockSource != preferredClock) {
            state = rotate(state, process, now).copy(
                clockSource = preferredClock,
                sourceCounterOrigin = if (preferredClock == AUDIO_CLOCK) audio else rawVideo
            )
        } else if (state.clockSource == null) {
            state = state.copy(clockSource = preferredClock)
        }
        val sourceCounterReset = if (preferredClock == AUDIO_CLOCK) {
            // With an audio clock, a decreasing video counter does not
            // reset the epoch.
            audio < state.lastRawAudioFrames
        } else {
            rawVideo < state.lastRawVideoFrames
        }
        // A counter that fell below its last stored value makes rotate set the origin and the
        // stored counts to zero, so the new counter is measured from zero on top of the
        // carried-forward elapsed time.
        if (sourceCounterReset) {
            state = rotate(state, process, now).copy(clockSource = preferredClock)
        }
        // Only the currently selected clock advances media time. The other
        // counter is stored to detect its own reset.
        val selectedRawFrames = if (preferredClock == AUDIO_CLOCK) audio else rawVideo
        val epochFrames = (selectedRawFrames - state.sourceCounterOrigin).coerceAtLeast(0)
        // Audio time is AAC frames times 1,024 samples over the sample rate, so 4,800 frames at
        // 48,000 Hz give 102,400 ms. Video time is frames over frame rate, so 900 frames at 30 fps
        // give 30,000 ms.
        val epochElapsed = if (preferredClock == AUDIO_CLOCK) {
            framesToMs(epochFrames, AAC_SAMPLES_PER_FRAME, counters.audioSampleRate)
        } else {
            framesToMs(epochFrames, 1, counters.videoFramesPerSecond)
        }
        val baseline = state.epochBaseMediaMs
        // The sum is capped at 2,678,400,000 ms and is never allowed below the last reported
        // value, so media time does not go backwards, even after a reset or a clock switch.
        val elapsed = maxOf(
            state.lastMediaElapsedMs,
            (baseline + epochElapsed).coerceAtMost(2_678_400_000L)
        )
        val sampled = state.copy(
            lastMediaElapsedMs = elapsed,
            lastRawAudioFrames = audio,
            lastRawVideoFrames = rawVideo,
            updatedAtEpochMs = now
        )
        // A non-durable save is treated as persisted.
        val persisted = if (durable) store.saveDurably(sampled) else {
            store.save(sampled)
            true
        }
        if (!persisted) return null
        return sampled.snapshot()
    }

    // Feeds sender counts into the target's drop credit between samples without touching the
    // stored state. The credit is created on first use and is dropped when the epoch rotates.
    @Synchronized
    fun observeSender(
        targetId: String,
        sentAudioFrames: Long,
        droppedAudioFrames: Long
    ) {
        val normalizedTarget = targetId.trim()
        if (normalizedTarget.isBlank()) return
        dropCredits.getOrPut(normalizedTarget) { DroppedFrameCredit() }
            .observe(sentAudioFrames, droppedAudioFrames)
    }

    /** Compatibility shim for video-only callers; it cannot discount AAC drops. */
    fun sample(
        targetId: String,
        sentVideoFrames: Long,
        framesPerSecond: Int
    ): PublisherMediaTimelineSnapshot? = sample(
        targetId,
        PublisherMediaCounters(
            sentAudioFrames = null,
            sentVideoFrames = sentVideoFrames,
            videoFramesPerSecond = framesPerSecond
        )
    )

    @Synchronized
    fun reconnectStarted(
        targetId: String,
        counters: PublisherMediaCounters
    ): PublisherMediaTimelineSnapshot? {
        // Sampling first stores the counters reached before the outage; the reload then works on
        // that saved state.
        sample(targetId, counters) ?: return null
        val now = nowEpochMs()
        val current = store.load(targetId.trim()) ?: return null
        // reconnectEpoch rises only on the first call of an outage. While reconnectInProgress is
        // set, repeated calls leave it unchanged, and it stops at 1,000,000.
        val next = current.copy(
            reconnectEpoch = if (current.reconnectInProgress) current.reconnectEpoch else {
                (current.reconnectEpoch + 1).coerceAtMost(1_000_000)
            },
            reconnectInProgress = true,
            updatedAtEpochMs = now
        )
        store.save(next)
        return next.snapshot()
    }

    /**
     * Video-only compatibility shim.
     *
     * Without an audio counter it cannot subtract dropped AAC frames from
     * the audio timeline.
     */
    fun reconnectStarted(
        targetId: String,
        sentVideoFrames: Long,
        framesPerSecond: Int
    ): PublisherMediaTimelineSnapshot? = reconnectStarted(
        targetId,
        PublisherMediaCounters(
            sentAudioFrames = null,
            sentVideoFrames = sentVideoFrames,
            videoFramesPerSecond = framesPerSecond
        )
    )

    // Returns null if sampling fails or no state remains afterwards. Otherwise it clears
    // reconnectInProgress and returns the snapshot with the reconnect count unchanged.
    @Synchronized
    fun connectionSucceeded(
        targetId: String,
        counters: PublisherMediaCounters
    ): PublisherMediaTimelineSnapshot? {
        val normalizedTarget = targetId.trim()
        // This load applies no scope or staleness filter.
        var current = store.load(normalizedTarget)
        // A reconnect still in progress starts a new epoch before the new
        // counters are sampled, so the old counters are not added to it.
        if (current?.reconnectInProgress == true) {
            current = rotate(current, processInstanceId(), nowEpochMs())
            store.save(current)
        }
        sample(normalizedTarget, counters) ?: return null
        val latest = store.load(normalizedTarget) ?: return null
        val successful = latest.copy(
            reconnectInProgress = false,
            updatedAtEpochMs = nowEpochMs()
        )
        store.save(successful)
        return successful.snapshot()
    }

    /** Video-only compatibility shim; see [reconnectStarted]. */
    fun connectionSucceeded(
        targetId: String,
        sentVideoFrames: Long,
        framesPerSecond: Int
    ): PublisherMediaTimelineSnapshot? = connectionSucceeded(
        targetId,
        PublisherMediaCounters(
            sentAudioFrames = null,
            sentVideoFrames = sentVideoFrames,
            videoFramesPerSecond = framesPerSecond
        )
    )

    /**
     * Sample the final sender counters and start a new epoch for a
     * replacement publisher. With [durable], returns null unless both writes
     * were committed durably.
     */
    @Synchronized
    fun publisherRecreated(
        targetId: String,
        counters: PublisherMediaCounters,
        durable: Boolean = false
    ): PublisherMediaTimelineSnapshot? {
        // Sampling with the old publisher's counters fixes the elapsed time first. rotate then
        // makes that time the base of a new epoch id, with origin and counts at zero, so the
        // replacement's counters are measured from zero.
        sample(targetId, counters, durable) ?: return null
        val current = store.load(targetId.trim()) ?: return null
        val next = rotate(current, processInstanceId(), nowEpochMs())
        // Without durable, the second write is a plain save, and the new snapshot is returned.
        val persisted = if (durable) store.saveDurably(next) else {
            store.save(next)
            true
        }
        return if (persisted) next.snapshot() else null
    }

    /** Compatibility shim for video-only callers. */
    fun publisherRecreated(
        targetId: String,
        sentVideoFrames: Long,
        framesPerSecond: Int
    ): PublisherMediaTimelineSnapshot? = publisherRecreated(
        targetId,
        PublisherMediaCounters(
            sentAudioFrames = null,
            sentVideoFrames = sentVideoFrames,
            videoFramesPerSecond = framesPerSecond
        ),
        durable = false
    )

    /**
     * Durably persist a pause point. This keeps the monotonic offset and
     * marks the target awaiting continuation, so the next same-broadcast
     * startOrResume continues from it.
     */
    @Synchronized
    fun pauseForContinuation(
        targetId: String,
        counters: PublisherMediaCounters
    ): PublisherMediaTimelineSnapshot? {
        // Both writes are durable. The rotated state marked as awaiting continuation can later be
        // resumed by startOrResume with the same broadcast id, or claimed once by a different one.
        sample(targetId, counters, durable = true) ?: return null
        val current = store.load(targetId.trim()) ?: return null
        val paused = rotate(current, processInstanceId(), nowEpochMs())
            .copy(awaitingContinuation = true)
        return if (store.saveDurably(paused)) paused.snapshot() else null
    }

    /**
     * Mark every target of a logical broadcast in the current credential
     * scope as awaiting continuation. A target already marked by this process
     * only has its timestamp refreshed.
     */
    @Synchronized
    fun markLogicalBroadcastAwaitingContinuation(logicalBroadcastId: String): Boolean {
        val normalized = logicalBroadcastId.trim()
        if (normalized.isBlank()) return false
        val now = nowEpochMs()
        val process = processInstanceId()
        val scope = credentialScope()
        // Scans every stored target with no staleness filter. A target marked by another process
        // is rotated so it takes the current process id and a new epoch. The result is the store's
        // answer for the single batch write.
        val updates = store.loadAll()
            .filter { it.logicalBroadcastId == normalized && it.credentialScope == scope }
            .map { state ->
                if (state.awaitingContinuation && state.processInstanceId == process) {
                    state.copy(updatedAtEpochMs = now)
                } else {
                    rotate(state, process, now).copy(awaitingContinuation = true)
                }
            }
        // Commit every marker in one durable write.
        return store.saveAllDurably(updates)
    }

    /**
     * Finish an accepted stop of one publisher.
     *
     * With [continuingLogicalBroadcast], the target is durably kept awaiting
     * continuation; otherwise its state is removed durably. Returns the
     * snapshot taken before the stop, or null when no state exists or the
     * write failed.
     */
    @Synchronized
    fun finalizeAcceptedStop(
        targetId: String,
        continuingLogicalBroadcast: Boolean
    ): PublisherMediaTimelineSnapshot? {
        // The returned snapshot is taken before any rotation, so it carries the epoch id the stop
        // ended on.
        val normalized = targetId.trim()
        if (normalized.isBlank()) return null
        val current = store.load(normalized) ?: return null
        val snapshot = current.snapshot()
        if (continuingLogicalBroadcast) {
            // A target already awaiting continuation needs no write and counts as success.
            if (current.awaitingContinuation) return snapshot
            return if (store.saveDurably(
                    rotate(current, processInstanceId(), nowEpochMs())
                        .copy(awaitingContinuation = true)
                )
            ) {
                snapshot
            } else {
                null
            }
        }
        // The drop credit is discarded only after the durable removal succeeds; on failure, the
        // stored state is left as it was.
        return if (store.removeDurably(normalized)) {
            dropCredits.remove(normalized)
            snapshot
        } else {
            null
        }
    }

    /** Report whether a target still has stored continuity state. */
    @Synchronized
    fun hasState(targetId: String): Boolean =
        targetId.isNotBlank() && store.load(targetId.trim()) != null

    /** Remove the stored state of every target bound to a logical broadcast. */
    @Synchronized
    fun discardLogicalBroadcast(logicalBroadcastId: String) {
        val normalized = logicalBroadcastId.trim()
        if (normalized.isBlank()) return
        // Removal here is plain, not durable, and matches the broadcast id in every credential
        // scope.
        store.loadAll()
            .filter { it.logicalBroadcastId == normalized }
            .forEach {
                dropCredits.remove(it.targetId)
                store.remove(it.targetId)
            }
    }

    /**
     * Durably sample the final counters and then durably remove the
     * target's state. Returns the final snapshot, or null if either write
     * failed.
     */
    @Synchronized
    fun finishLogicalBroadcast(
        targetId: String,
        counters: PublisherMediaCounters
    ): PublisherMediaTimelineSnapshot? {
        // If the durable sample succeeds but removal fails, the method returns null while the
        // sampled state stays stored.
        val snapshot = sample(targetId, counters, durable = true) ?: return null
        if (!store.removeDurably(targetId.trim())) return null
        dropCredits.remove(targetId.trim())
        return snapshot
    }

    // With audio null, the video clock drives the final sample.
    fun finishLogicalBroadcast(
        targetId: String,
        sentVideoFrames: Long,
        framesPerSecond: Int
    ): PublisherMediaTimelineSnapshot? = finishLogicalBroadcast(
        targetId,
        PublisherMediaCounters(
            sentAudioFrames = null,
            sentVideoFrames = sentVideoFrames,
            videoFramesPerSecond = framesPerSecond
        )
    )

    // Removes the stored state and the in-memory credit with a plain, non-durable call.
    @Synchronized
    fun discard(targetId: String) {
        if (targetId.isBlank()) return
        dropCredits.remove(targetId.trim())
        store.remove(targetId.trim())
    }

    // Builds a chain with zeroed counters and elapsed time, a fresh epoch id and no clock yet. Any
    // leftover credit for the target is dropped so it cannot inflate the first audio count.
    private fun newState(
        targetId: String,
        scope: String,
        process: String,
        now: Long,
        logicalBroadcastId: String? = null
    ): PublisherMediaTimelineState {
        dropCredits.remove(targetId)
        return PublisherMediaTimelineState(
            targetId = targetId,
            credentialScope = scope,
            logicalBroadcastId = logicalBroadcastId,
            awaitingContinuation = false,
            processInstanceId = process,
            publisherEpochId = newEpochId(),
            reconnectEpoch = 0,
            reconnectInProgress = false,
            epochBaseMediaMs = 0L,
            sourceCounterOrigin = 0L,
            lastMediaElapsedMs = 0L,
            clockSource = null,
            lastRawAudioFrames = 0L,
            lastRawVideoFrames = 0L,
            updatedAtEpochMs = now
        )
    }

    // Starts a new epoch while keeping the chain: broadcast binding, reconnect count, flags and
    // clock source are copied unchanged. lastMediaElapsedMs becomes the new base, and the origin
    // and stored raw counts go to zero, so the next sample measures its counters from zero.
    private fun rotate(
        state: PublisherMediaTimelineState,
        process: String,
        now: Long
    ): PublisherMediaTimelineState {
        dropCredits.remove(state.targetId)
        return state.copy(
            processInstanceId = process,
            publisherEpochId = newEpochId(),
            epochBaseMediaMs = state.lastMediaElapsedMs,
            sourceCounterOrigin = 0L,
            lastRawAudioFrames = 0L,
            lastRawVideoFrames = 0L,
            updatedAtEpochMs = now
        )
    }

    // Returns 0 for a non-positive rate. maxFrames is the frame count whose duration equals the
    // 2,678,400,000 ms cap; at 48,000 Hz with 1,024 samples per frame it is 125,550,000. Even at
    // the largest Int rate, the products stay below Long.MAX_VALUE.
    private fun framesToMs(frames: Long, samplesPerFrame: Long, sampleRate: Int): Long {
        if (sampleRate <= 0) return 0L
        val maxFrames = 2_678_400_000L * sampleRate /
            (samplesPerFrame * 1_000L)
        // Clamp the frame count before multiplying so the result cannot
        // overflow.
        return frames.coerceAtMost(maxFrames) * samplesPerFrame * 1_000L / sampleRate
    }

    // Exposes only the epoch id, reconnect count and elapsed time; counters, flags and scope stay
    // internal.
    private fun PublisherMediaTimelineState.snapshot(): PublisherMediaTimelineSnapshot =
        PublisherMediaTimelineSnapshot(
            publisherEpochId = publisherEpochId,
            reconnectEpoch = reconnectEpoch,
            mediaElapsedMs = lastMediaElapsedMs
        )

    companion object {
        private const val AAC_SAMPLES_PER_FRAME = 1_024L
        // This is 129,600,000 ms. startOrResume and sample ignore a state that has not been
        // updated for longer than this.
        private const val STALE_LOGICAL_BROADCAST_MS = 36L * 60L * 60L * 1000L
        // Stored in clockSource. sample detects a clock switch by comparing against the stored
        // value.
        private const val AUDIO_CLOCK = "audio"
        private const val VIDEO_CLOCK = "video"
    }
}
