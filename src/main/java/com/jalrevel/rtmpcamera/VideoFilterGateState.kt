/*
 * Immutable snapshot of the filter gate; the defaults mean no engine generation yet and no pending
 * mutation.
 */
package com.jalrevel.rtmpcamera

internal data class VideoFilterGateState(
    val engineGeneration: Int = -1,
    val mutationGeneration: Long = 0L,
    val expectedFilterCount: Int = 0,
    val pendingUntilMs: Long = 0L,
    val requiredFrameSequence: Long = 0L,
    val mutationPending: Boolean = false,
    val clearBarrierRequired: Boolean = false,
)
