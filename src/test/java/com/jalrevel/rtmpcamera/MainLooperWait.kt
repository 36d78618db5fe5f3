package com.jalrevel.rtmpcamera

import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper (and its clock) [stepMs] at a time until [done], while network, audio and
 * media work goes on on its own threads; fails after [timeoutMs] of real time.
 */
fun runMainLooperUntil(timeoutMs: Long, stepMs: Long, sleepMs: Long = 10, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(sleepMs)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
    }
}
