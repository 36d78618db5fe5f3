/*
 * Maps a heartbeat response to a disposition. Checks run in order, so error codes win over HTTP
 * status: a 503 carrying the payload-mismatch code still sends fresh.
 */
package com.jalrevel.rtmpcamera

internal fun autoliveHeartbeatDisposition(
  httpCode: Int,
  errorCode: String?,
  hasJsonBody: Boolean,
): AutoliveHeartbeatDisposition = when {
  errorCode == "REQUEST_CANCELLED" -> AutoliveHeartbeatDisposition.DISCARD_AND_SEND_FRESH
  errorCode == "AUTOLIVE_HEARTBEAT_RETRY_PAYLOAD_MISMATCH" -> AutoliveHeartbeatDisposition.DISCARD_AND_SEND_FRESH
  errorCode == "AUTOLIVE_HEARTBEAT_EFFECTS_RECOVERY_RETRY" -> AutoliveHeartbeatDisposition.RETRY_FROZEN
  !hasJsonBody -> AutoliveHeartbeatDisposition.RETRY_FROZEN
  httpCode == 0 || httpCode == 408 || httpCode == 429 || httpCode >= 500 -> AutoliveHeartbeatDisposition.RETRY_FROZEN
  else -> AutoliveHeartbeatDisposition.COMPLETE
}
