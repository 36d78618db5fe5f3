/*
 * Decides, for each numbered output, when a publisher has been stuck long enough to need recovery.
 * Per-output state lives in parallel arrays indexed by output. observe is the polling entry point:
 * it reconciles the caller's isActive and isConnected with that state through begin, stop,
 * retryStarted and connectionSucceeded. It returns true once the connect timeout or the
 * media-stall timeout has elapsed. isProgressing lets healthySiblingOutput pick another output
 * that is still moving bytes.
 */
package com.jalrevel.rtmpcamera

class PublisherRecoveryWatchdog(
    outputCount: Int,
    private val connectTimeoutMs: Long,
    private val mediaTimeoutMs: Long,
) {
    private val active = BooleanArray(outputCount)
    private val connected = BooleanArray(outputCount)
    /**
     * Start of the connect attempt being timed; 0 means no attempt is being timed, and
     * connectionStarted and retryStarted only fill it from that state.
     */
    private val connectStartedAt = LongArray(outputCount)
    /**
     * Time the byte count last changed; 0 means no progress baseline yet, which isProgressing
     * treats as not progressing.
     */
    private val lastProgressAt = LongArray(outputCount)
    private val lastBytes = LongArray(outputCount)
    private val lastFrames = LongArray(outputCount)

    init {
        require(outputCount > 0)
        require(connectTimeoutMs > 0)
        require(mediaTimeoutMs > 0)
    }

    fun begin(index: Int, nowMs: Long) {
        active[index] = true
        connected[index] = false
        connectStartedAt[index] = nowMs
        lastProgressAt[index] = 0L
        lastBytes[index] = 0L
        lastFrames[index] = 0L
    }

    fun stop(index: Int) {
        active[index] = false
        connected[index] = false
        connectStartedAt[index] = 0L
        lastProgressAt[index] = 0L
        lastBytes[index] = 0L
        lastFrames[index] = 0L
    }

    fun connectionStarted(index: Int, nowMs: Long) {
        // Only sets the start when none is recorded, so repeated callbacks during one attempt
        // cannot push the connect deadline back.
        if (active[index] && connectStartedAt[index] == 0L) connectStartedAt[index] = nowMs
    }

    fun connectionSucceeded(index: Int, bytes: Long, frames: Long, nowMs: Long) {
        if (!active[index]) return
        connected[index] = true
        connectStartedAt[index] = 0L
        lastProgressAt[index] = nowMs
        lastBytes[index] = bytes
        lastFrames[index] = frames
    }

    fun retryStarted(index: Int, nowMs: Long) {
        if (!active[index]) return
        val wasConnected = connected[index]
        connected[index] = false
        // A drop after streaming restarts the connect clock, but a retry while still connecting
        // keeps the original start, so a burst of retries cannot postpone the timeout.
        if (wasConnected || connectStartedAt[index] == 0L) connectStartedAt[index] = nowMs
        lastProgressAt[index] = 0L
    }

    fun observe(
        index: Int,
        isActive: Boolean,
        isConnected: Boolean,
        bytes: Long,
        frames: Long,
        nowMs: Long,
    ): Boolean {
        if (!isActive) {
            stop(index)
            return false
        }
        // The first active observation of a stopped slot starts its connect clock at nowMs.
        if (!active[index]) begin(index, nowMs)
        if (!isConnected) {
            if (connected[index] || connectStartedAt[index] == 0L) retryStarted(index, nowMs)
            // With connectTimeoutMs 10000 and an attempt started at 1000, this stays false until
            // an observation at 11000 or later.
            return nowMs - connectStartedAt[index] >= connectTimeoutMs
        }
        if (!connected[index]) {
            connectionSucceeded(index, bytes, frames, nowMs)
            return false
        }
        // Only a changed byte count resets the stall clock; frames are recorded but never
        // compared.
        if (bytes != lastBytes[index]) {
            lastBytes[index] = bytes
            lastFrames[index] = frames
            lastProgressAt[index] = nowMs
            return false
        }
        lastFrames[index] = frames
        // With no baseline recorded, the stall window starts now rather than being measured from
        // 0.
        if (lastProgressAt[index] == 0L) lastProgressAt[index] = nowMs
        // With mediaTimeoutMs 5000 and bytes last changing at 20000, an unchanged count observed
        // at 25000 reports a stall.
        return nowMs - lastProgressAt[index] >= mediaTimeoutMs
    }

    fun reset() {
        for (index in active.indices) stop(index)
    }

    /**
     * Out-of-range indices report false instead of throwing.
     */
    fun isProgressing(index: Int, nowMs: Long): Boolean =
        index in active.indices &&
            active[index] &&
            connected[index] &&
            lastProgressAt[index] > 0L &&
            nowMs - lastProgressAt[index] < mediaTimeoutMs

    /**
     * Drops the connected flag and zeroes progress. A following disconnected observe then times
     * the connect from nowMs, and a connected one re-baselines through connectionSucceeded.
     */
    fun restartDeadline(index: Int, nowMs: Long) {
        if (index !in active.indices || !active[index]) return
        connected[index] = false
        connectStartedAt[index] = nowMs
        lastProgressAt[index] = 0L
    }
}

/**
 * Returns the lowest other index still progressing, or null when none is, including when
 * outputCount is 1.
 */
fun healthySiblingOutput(
    failedIndex: Int,
    outputCount: Int,
    isProgressing: (Int) -> Boolean,
): Int? = (0 until outputCount).firstOrNull { it != failedIndex && isProgressing(it) }

// True when the output has had no callback yet, or none for at least the
// alive window.
fun shouldKickSilentOutput(lastCallbackAtMs: Long, nowMs: Long, aliveWindowMs: Long): Boolean {
    return lastCallbackAtMs <= 0L || nowMs - lastCallbackAtMs >= aliveWindowMs
}
