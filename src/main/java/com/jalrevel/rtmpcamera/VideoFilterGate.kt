/*
 * Pure functions that build a new VideoFilterGateState when filters change or the renderer stops,
 * and decide whether the filter pipeline has settled. A mutation opens a pending window bounded by
 * both a deadline and a frame target. Readiness needs the same engine generation, no clear
 * barrier, an elapsed window and a matching filter count.
 */
package com.jalrevel.rtmpcamera

internal fun nextVideoFilterMutation(
    current: VideoFilterGateState,
    engineGeneration: Int,
    expectedFilterCount: Int,
    nowMs: Long,
    currentFrameSequence: Long,
    queuedActionCount: Int,
    drainWindowMs: Long,
    clearBarrierRequired: Boolean = false,
): VideoFilterGateState {
    require(queuedActionCount > 0)
    // Keeps the earlier frame target while a mutation is still pending on the same engine, so
    // overlapping mutations never shorten the wait.
    val previousRequiredFrame = if (
        current.engineGeneration == engineGeneration && current.mutationPending
    ) {
        current.requiredFrameSequence
    } else {
        currentFrameSequence
    }
    // Example: a pending target of 10, current frame 7 and 2 queued actions give a required frame
    // of 13.
    return VideoFilterGateState(
        engineGeneration = engineGeneration,
        mutationGeneration = current.mutationGeneration + 1L,
        expectedFilterCount = expectedFilterCount,
        pendingUntilMs = nowMs + drainWindowMs,
        // Require enough further frames for every queued action to be applied.
        requiredFrameSequence = maxOf(
            previousRequiredFrame,
            currentFrameSequence,
        ) + queuedActionCount + 1L,
        mutationPending = true,
        clearBarrierRequired = clearBarrierRequired,
    )
}

internal fun videoFilterRendererStopped(
    current: VideoFilterGateState,
    engineGeneration: Int,
    currentFrameSequence: Long,
): VideoFilterGateState {
    // Pending targets survive only on the same engine generation. The clear barrier keeps
    // isVideoFilterGateReady false until nextVideoFilterMutation rebuilds the state without it.
    val preservePending = current.engineGeneration == engineGeneration &&
        current.mutationPending
    return VideoFilterGateState(
        engineGeneration = engineGeneration,
        mutationGeneration = current.mutationGeneration + 1L,
        expectedFilterCount = -1,
        pendingUntilMs = if (preservePending) current.pendingUntilMs else 0L,
        requiredFrameSequence = if (preservePending) {
            current.requiredFrameSequence
        } else {
            currentFrameSequence
        },
        mutationPending = preservePending,
        clearBarrierRequired = true,
    )
}

/**
 * The gate stays pending until both the deadline and the frame target are reached; another engine
 * generation never counts as pending.
 */
internal fun isVideoFilterMutationPending(
    state: VideoFilterGateState,
    engineGeneration: Int,
    nowMs: Long,
    currentFrameSequence: Long,
): Boolean = state.engineGeneration == engineGeneration &&
    state.mutationPending &&
    (
        nowMs < state.pendingUntilMs ||
            currentFrameSequence < state.requiredFrameSequence
    )

internal fun isVideoFilterGateReady(
    state: VideoFilterGateState,
    engineGeneration: Int,
    nowMs: Long,
    currentFrameSequence: Long,
    actualFilterCount: Int?,
): Boolean = state.engineGeneration == engineGeneration &&
    !state.clearBarrierRequired &&
    !isVideoFilterMutationPending(
        state = state,
        engineGeneration = engineGeneration,
        nowMs = nowMs,
        currentFrameSequence = currentFrameSequence,
    ) &&
    actualFilterCount == state.expectedFilterCount

internal fun videoFilterRendererNeedsWarmup(
    isOnPreview: Boolean,
    isStreaming: Boolean,
): Boolean = !isOnPreview && !isStreaming
