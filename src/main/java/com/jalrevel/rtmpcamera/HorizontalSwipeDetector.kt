/*
 * Decides from the first touch point on whether a gesture is a quick horizontal swipe. A tap, a
 * vertical move or a slow drag is not; each gesture reports a swipe at most once.
 */
package com.jalrevel.rtmpcamera

import kotlin.math.abs

class HorizontalSwipeDetector(private val minDistancePx: Float) {
    private var tracking = false
    private var startX = 0f
    private var startY = 0f
    private var startMs = 0L

    fun begin(x: Float, y: Float, timeMs: Long) {
        tracking = true
        startX = x
        startY = y
        startMs = timeMs
    }

    /** True on the move that completes a horizontal swipe; later moves report nothing. */
    fun move(x: Float, y: Float, timeMs: Long): Boolean {
        if (!tracking) return false
        val dx = abs(x - startX)
        val dy = abs(y - startY)
        when {
            // Too slow to be a swipe, or mostly vertical: the gesture belongs to someone else.
            timeMs - startMs > MAX_SWIPE_MS || dy >= minDistancePx && dy >= dx -> tracking = false
            dx >= minDistancePx && dx >= dy * DIRECTION_RATIO -> {
                tracking = false
                return true
            }
        }
        return false
    }

    // A second finger (pinch, two-finger tap) is never a swipe.
    fun cancel() {
        tracking = false
    }

    fun reset() {
        tracking = false
    }

    private companion object {
        const val MAX_SWIPE_MS = 1_000L
        const val DIRECTION_RATIO = 2f
    }
}
