/*
 * Intersects recorded segments with a requested window and turns each overlap into microsecond
 * offsets relative to its segment; coverage reuses plan and measures how much of the window those
 * parts fill.
 */
package com.jalrevel.rtmpcamera

import kotlin.math.max
import kotlin.math.min

/**
 * Works out which slice of which recorded segment overlaps a requested moment.
 *
 * Pure code with no Android types, so cases such as a moment spanning two
 * files, or a window only partly recorded, can be checked without a device.
 */
internal object OfflineClipPlanner {

    /** Overlaps shorter than this are dropped. */
    private const val MIN_PART_MS = 500L

    /**
     * Every part needed to cover [window] using [segments], in time order.
     *
     * [clockOffsetMs] shifts the segments' wall-clock stamps into the clock the
     * window is expressed in before the two are intersected. Segments with no
     * duration are ignored, and each returned part names its own segment and the
     * exact stretch within it.
     */
    fun plan(
        window: LongRange,
        segments: List<OfflineSegment>,
        clockOffsetMs: Long = 0,
    ): List<OfflineClipPart> {
        return segments
            .filter { it.durationMs > 0 }
            .sortedBy { it.wallStartMs }
            .mapNotNull { segment ->
                val start = segment.wallStartMs + clockOffsetMs
                val end = segment.wallEndMs + clockOffsetMs
                val from = max(window.first, start)
                val to = min(window.last, end)
                // A segment wholly outside the window gives a negative difference, so it is
                // dropped too; e.g. window 1000..5000 and segment 3000..9000 give from 3000 and to
                // 5000, a part of 0..2000000 µs.
                if (to - from < MIN_PART_MS) null
                else OfflineClipPart(segment, fromUs = (from - start) * 1000L, toUs = (to - start) * 1000L)
            }
    }

    /**
     * Share of the window actually backed by a segment, 0..1.
     */
    fun coverage(window: LongRange, segments: List<OfflineSegment>, clockOffsetMs: Long = 0): Double {
        val total = window.last - window.first
        // An empty or single-point window returns zero rather than dividing by zero.
        if (total <= 0) return 0.0
        val covered = plan(window, segments, clockOffsetMs).sumOf { (it.toUs - it.fromUs) / 1000 }
        // Overlapping segments each contribute their own part, so the sum can exceed the window
        // length; clamping keeps the result within 0..1.
        return (covered.toDouble() / total).coerceIn(0.0, 1.0)
    }
}
