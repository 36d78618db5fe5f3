package com.jalrevel.rtmpcamera

/**
 * Heartbeat outcome: resend the same payload, finish, or build a fresh payload.
 */
internal enum class AutoliveHeartbeatDisposition { RETRY_FROZEN, COMPLETE, DISCARD_AND_SEND_FRESH }
