/*
 * Tracks one realtime channel and guards socket and reconnect work with a generation counter.
 * Callers read the generation from current(), then pass it to claim, release, schedule or consume,
 * which fail once update has moved on. At most one socket claim or scheduled reconnect exists per
 * generation.
 */
package com.jalrevel.rtmpcamera

internal class AutoliveRealtimeChannelState {
  private var descriptor: AutoliveRealtimeDescriptor? = null
  private var generation = 0L
  private var socketClaimed = false
  private var reconnectScheduled = false

  fun update(next: AutoliveRealtimeDescriptor?): AutoliveRealtimeChannelUpdate {
    val usable = next?.takeIf { it.enabled }
    val current = descriptor
    // When sameChannel reports true, the generation and flags stay as they are, so in-flight work
    // remains valid.
    if (current?.sameChannel(usable) == true) return AutoliveRealtimeChannelUpdate.NONE
    val hadChannel = descriptor != null
    descriptor = usable
    // Any real change, including a close, bumps the generation so holders of the old value fail
    // their checks.
    generation += 1
    socketClaimed = false
    reconnectScheduled = false
    return when {
      usable == null && hadChannel -> AutoliveRealtimeChannelUpdate.CLOSE
      usable == null -> AutoliveRealtimeChannelUpdate.NONE
      hadChannel -> AutoliveRealtimeChannelUpdate.REPLACE
      else -> AutoliveRealtimeChannelUpdate.OPEN
    }
  }

  fun current(): Pair<Long, AutoliveRealtimeDescriptor>? =
    descriptor?.let { generation to it }

  fun claimSocket(expectedGeneration: Long): Boolean {
    if (descriptor == null || generation != expectedGeneration || socketClaimed) return false
    reconnectScheduled = false
    socketClaimed = true
    return true
  }

  fun releaseSocket(expectedGeneration: Long): Boolean {
    if (generation != expectedGeneration || !socketClaimed) return false
    socketClaimed = false
    return true
  }

  fun scheduleReconnect(expectedGeneration: Long): Boolean {
    // A reconnect is refused while a socket is held or another reconnect is already scheduled.
    if (descriptor == null || generation != expectedGeneration || socketClaimed || reconnectScheduled) return false
    reconnectScheduled = true
    return true
  }

  fun consumeReconnect(expectedGeneration: Long): Boolean {
    if (descriptor == null || generation != expectedGeneration || !reconnectScheduled || socketClaimed) return false
    reconnectScheduled = false
    return true
  }
}
