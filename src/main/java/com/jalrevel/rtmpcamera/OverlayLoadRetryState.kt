/*
 * Tracks one overlay URL through request, load, ready and failure, and hands out load attempts and
 * retry plans stamped with a generation counter. Starting, abandoning or replacing an attempt
 * increments the generation, so callbacks carrying an older generation are ignored. The expected
 * order is request, beginLoad, then markReady or markFailed; a failure plan's generation goes back
 * to requestRetry after its delay, followed by beginLoad again. Consecutive failures double the
 * retry delay up to the maximum.
 */
package com.jalrevel.rtmpcamera

/**
 * Load and retry model for the overlay page, with exponential retry delays.
 */
internal class OverlayLoadRetryState(
    private val initialRetryDelayMs: Long = 1_000L,
    private val maxRetryDelayMs: Long = 30_000L,
    private val loadTimeoutMs: Long = 15_000L
) {
    init {
        require(initialRetryDelayMs > 0)
        require(maxRetryDelayMs >= initialRetryDelayMs)
        require(loadTimeoutMs > 0)
    }

    private var url: String? = null
    private var phase = OverlayLoadPhase.IDLE
    private var generation = 0L
    private var failureCount = 0

    fun snapshot(): OverlayLoadSnapshot =
        OverlayLoadSnapshot(
            url = url,
            phase = phase,
            generation = generation,
            failureCount = failureCount
        )

    /** Starts recovery for a URL only when there is no URL-specific lifecycle in progress. */
    fun request(requestedUrl: String): Boolean {
        require(requestedUrl.isNotBlank())
        // Requesting the URL already requested, loading, ready or failed returns false and changes
        // nothing; a different URL, or any URL after reset, restarts with zero failures.
        if (url == requestedUrl && phase != OverlayLoadPhase.IDLE) return false
        url = requestedUrl
        phase = OverlayLoadPhase.REQUESTED
        failureCount = 0
        // Bumping here makes attempts and retry plans issued for the previous URL stale.
        generation += 1L
        return true
    }

    /** Converts a pending request into one concrete load attempt. */
    fun beginLoad(): OverlayLoadAttempt? {
        if (phase != OverlayLoadPhase.REQUESTED) return null
        val attemptUrl = url ?: return null
        phase = OverlayLoadPhase.LOADING
        // The caller must pass this attempt's generation back to markReady or markFailed.
        generation += 1L
        return OverlayLoadAttempt(
            url = attemptUrl,
            generation = generation,
            timeoutMs = loadTimeoutMs
        )
    }

    /**
     * Only an observed navigation after the current page has become ready may re-enter
     * the load lifecycle.
     */
    fun beginObservedNavigation(): OverlayLoadAttempt? {
        if (phase != OverlayLoadPhase.READY) return null
        val attemptUrl = url ?: return null
        phase = OverlayLoadPhase.LOADING
        generation += 1L
        return OverlayLoadAttempt(
            url = attemptUrl,
            generation = generation,
            timeoutMs = loadTimeoutMs
        )
    }

    /**
     * Returns the generation beginLoad issued, so it still matches later markReady or markFailed
     * calls.
     */
    fun currentLoadAttempt(): OverlayLoadAttempt? {
        if (phase != OverlayLoadPhase.LOADING) return null
        val attemptUrl = url ?: return null
        return OverlayLoadAttempt(
            url = attemptUrl,
            generation = generation,
            timeoutMs = loadTimeoutMs
        )
    }

    fun markReady(attemptGeneration: Long): Boolean {
        if (phase != OverlayLoadPhase.LOADING || generation != attemptGeneration) return false
        phase = OverlayLoadPhase.READY
        // After a success, the next failure starts again at the initial delay.
        failureCount = 0
        return true
    }

    fun markFailed(attemptGeneration: Long): OverlayRetryPlan? {
        if (phase != OverlayLoadPhase.LOADING || generation != attemptGeneration) return null
        return transitionToFailed()
    }

    fun markRendererFailed(): OverlayRetryPlan? {
        if (phase != OverlayLoadPhase.LOADING && phase != OverlayLoadPhase.READY) return null
        // Renderer failures carry no generation, so bumping it makes any pending callback from the
        // lost attempt stale.
        generation += 1L
        return transitionToFailed()
    }

    fun requestRetry(retryGeneration: Long): Boolean {
        // Retrying keeps the generation; beginLoad bumps it when the new attempt starts.
        if (phase != OverlayLoadPhase.FAILED || generation != retryGeneration) return false
        phase = OverlayLoadPhase.REQUESTED
        return true
    }

    fun reset() {
        url = null
        phase = OverlayLoadPhase.IDLE
        failureCount = 0
        generation += 1L
    }

    private fun transitionToFailed(): OverlayRetryPlan {
        // url is set whenever the phase is LOADING or READY, since only request leaves IDLE and
        // reset clears both.
        val failedUrl = requireNotNull(url)
        phase = OverlayLoadPhase.FAILED
        failureCount += 1
        return OverlayRetryPlan(
            url = failedUrl,
            generation = generation,
            delayMs = retryDelayMs(failureCount)
        )
    }

    private fun retryDelayMs(failures: Int): Long {
        var delay = initialRetryDelayMs
        // With the defaults, failures one to six give 1000, 2000, 4000, 8000, 16000, then 30000
        // ms, because 16000 exceeds half the maximum.
        repeat((failures - 1).coerceAtLeast(0)) {
            if (delay >= maxRetryDelayMs) return maxRetryDelayMs
            // Checking against half the maximum before doubling keeps the product from passing
            // maxRetryDelayMs or overflowing.
            delay = if (delay > maxRetryDelayMs / 2L) maxRetryDelayMs else (delay * 2L).coerceAtMost(maxRetryDelayMs)
        }
        return delay
    }
}
