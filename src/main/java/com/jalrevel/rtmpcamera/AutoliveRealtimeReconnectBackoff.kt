/*
 * Doubles a 1000 ms base per attempt up to 30000, then scales it by 0.75 to 1.25 jitter. For
 * example, attempt 2 with jitter 0.5 gives 4000.
 */
package com.jalrevel.rtmpcamera

import kotlin.math.pow

object AutoliveRealtimeReconnectBackoff {
    fun delayMs(attempt: Int, jitterUnit: Double): Long {
        val cappedAttempt = attempt.coerceIn(0, 5)
        val base = (1000L * 2.0.pow(cappedAttempt)).toLong().coerceAtMost(30_000L)
        val jitterMultiplier = 0.75 + jitterUnit.coerceIn(0.0, 1.0) * 0.5
        return (base * jitterMultiplier).toLong().coerceIn(750L, 37_500L)
    }
}
