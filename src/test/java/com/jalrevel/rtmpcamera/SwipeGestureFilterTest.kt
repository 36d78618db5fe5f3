/*
 * Feeds SwipeGestureFilter a series of touch phases with x, y and time, and checks each verdict it
 * returns. One filter serves every sequence in a test and holds the gesture state between calls,
 * so each new sequence opens with DOWN to start a fresh gesture.
 */
package com.jalrevel.rtmpcamera

import org.junit.Assert.assertEquals
import org.junit.Test

class SwipeGestureFilterTest {
    private val filter = SwipeGestureFilter(HorizontalSwipeDetector(minDistancePx = 100f))

    private fun verdicts(vararg events: Triple<SwipePhase, Float, Long>) =
        events.map { (phase, x, t) -> filter.onTouch(phase, x, 0f, t) }

    private fun e(phase: SwipePhase, x: Float = 0f, t: Long = 0L) = Triple(phase, x, t)

    @Test
    fun quickHorizontalSwipeTogglesOnceAndSwallowsTheRest() {
        // 40 px is under the 100 px minimum. At -150 px after 120 ms the swipe toggles once, and
        // every later event, UP included, is swallowed.
        assertEquals(
            listOf(SwipeVerdict.PASS, SwipeVerdict.PASS, SwipeVerdict.TOGGLE, SwipeVerdict.SWALLOW, SwipeVerdict.SWALLOW),
            verdicts(
                e(SwipePhase.DOWN), e(SwipePhase.MOVE, 40f, 50), e(SwipePhase.MOVE, -150f, 120),
                e(SwipePhase.MOVE, -300f, 150), e(SwipePhase.UP, -300f, 160)
            )
        )
        // The next gesture starts clean.
        assertEquals(listOf(SwipeVerdict.PASS, SwipeVerdict.PASS), verdicts(e(SwipePhase.DOWN), e(SwipePhase.UP)))
    }

    @Test
    fun tapVerticalSlowAndTwoFingerMovesPassThrough() {
        val pass = List(3) { SwipeVerdict.PASS }
        // Vertical first: a later sideways move in the same gesture is not a swipe.
        assertEquals(pass, filter.run {
            listOf(onTouch(SwipePhase.DOWN, 0f, 0f, 0), onTouch(SwipePhase.MOVE, 10f, 150f, 80),
                onTouch(SwipePhase.MOVE, 400f, 150f, 120))
        })
        // A 150 px move spread over 1.5 s is too slow to count as a swipe.
        assertEquals(pass, verdicts(e(SwipePhase.DOWN), e(SwipePhase.MOVE, 150f, 1_500), e(SwipePhase.UP, 150f, 1_600)))
        // Once a second finger is down, a later 200 px move is not taken as a swipe.
        assertEquals(pass, verdicts(e(SwipePhase.DOWN), e(SwipePhase.SECOND_POINTER_DOWN), e(SwipePhase.MOVE, 200f, 100)))
    }
}
