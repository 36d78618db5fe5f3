package com.jalrevel.rtmpcamera

/**
 * Coalesces realtime wake hints into one pending heartbeat request. The configured minimum
 * interval is measured from the start of the last fresh heartbeat.
 */
class AutoliveRealtimeWakeGate(minimumRefreshIntervalSeconds: Int = 2) {
  /**
   * Negative intervals are clamped to zero, meaning no throttling; for example 2 seconds becomes
   * 2000 ms.
   */
  private var minimumRefreshIntervalMs = minimumRefreshIntervalSeconds.coerceAtLeast(0) * 1_000L

  private var lastFreshHeartbeatStartedAtMs: Long? = null
  private var pending = false

  fun updateMinimumRefreshInterval(seconds: Int) {
    minimumRefreshIntervalMs = seconds.coerceAtLeast(0) * 1_000L
  }

  fun offer(wake: AutoliveRealtimeWake, highestFullyAppliedRevision: Long?): Boolean {
    // Stale config-only wakes are dropped; any accepted wake just sets one flag, so many wakes
    // collapse into one pending heartbeat.
    if (wake.isStaleConfigOnly(highestFullyAppliedRevision)) return false
    pending = true
    return true
  }

  fun onFreshHeartbeatStarted(nowMs: Long) {
    lastFreshHeartbeatStartedAtMs = nowMs
    pending = false
  }

  /** Null means nothing to run now (no pending wake or lane busy); zero means eligible now. */
  fun delayUntilEligible(nowMs: Long, heartbeatLaneBusy: Boolean): Long? {
    if (!pending || heartbeatLaneBusy) return null
    val lastStarted = lastFreshHeartbeatStartedAtMs ?: return 0L
    // With a 2000 ms interval and a heartbeat started 500 ms ago, this returns 1500; once 2000 ms
    // or more have passed it returns 0.
    return (minimumRefreshIntervalMs - (nowMs - lastStarted)).coerceAtLeast(0L)
  }

  fun hasPendingWake(): Boolean = pending
}
