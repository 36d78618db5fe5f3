package com.jalrevel.rtmpcamera

/**
 * One contiguous stretch to take out of a segment the planner selected.
 *
 * Offsets are in microseconds, relative to the segment's own start rather than
 * wall-clock times.
 */
data class OfflineClipPart(val segment: OfflineSegment, val fromUs: Long, val toUs: Long)
