/*
 * Turns each touch phase into a verdict by feeding DOWN and MOVE to the detector and latching a
 * consumed flag the first time a move reports a swipe. Callers must start each gesture with DOWN,
 * since only DOWN restarts the detector from an origin point.
 */
package com.jalrevel.rtmpcamera

/**
 * One-shot-per-gesture gate over [HorizontalSwipeDetector]. Once the detector reports a
 * horizontal swipe, the verdict is [SwipeVerdict.TOGGLE] and the rest of that gesture is
 * swallowed until it ends.
 *
 * A second pointer cancels the detector but does not by itself consume the gesture; only a
 * gesture that was already consumed keeps being swallowed.
 */
class SwipeGestureFilter(private val detector: HorizontalSwipeDetector) {
    /**
     * Set only by the MOVE that yields TOGGLE, and cleared by DOWN, UP, CANCEL and reset.
     */
    private var consumed = false

    fun onTouch(phase: SwipePhase, x: Float, y: Float, timeMs: Long): SwipeVerdict = when (phase) {
        SwipePhase.DOWN -> {
            consumed = false
            detector.begin(x, y, timeMs)
            SwipeVerdict.PASS
        }
        SwipePhase.MOVE -> when {
            // Once consumed, later moves never reach the detector, so one gesture gives at most
            // one TOGGLE.
            consumed -> SwipeVerdict.SWALLOW
            detector.move(x, y, timeMs) -> {
                consumed = true
                SwipeVerdict.TOGGLE
            }
            else -> SwipeVerdict.PASS
        }
        SwipePhase.SECOND_POINTER_DOWN -> {
            detector.cancel()
            swallowIfConsumed()
        }
        SwipePhase.UP, SwipePhase.CANCEL -> {
            detector.reset()
            // The verdict is taken before the flag is cleared, so the UP or CANCEL that ends a
            // consumed gesture is still swallowed.
            swallowIfConsumed().also { consumed = false }
        }
        SwipePhase.OTHER -> swallowIfConsumed()
    }

    fun reset() {
        detector.reset()
        consumed = false
    }

    private fun swallowIfConsumed(): SwipeVerdict =
        if (consumed) SwipeVerdict.SWALLOW else SwipeVerdict.PASS
}
