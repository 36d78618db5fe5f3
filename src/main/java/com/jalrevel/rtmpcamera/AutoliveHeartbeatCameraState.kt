/*
 * Normalizes a reported camera facing to front or back for heartbeat fields. It also holds three
 * guards that compare the facing and selection generation sent with a heartbeat against current
 * local state before a heartbeat result is trusted or applied.
 */
package com.jalrevel.rtmpcamera

internal data class AutoliveHeartbeatCameraState private constructor(
  val cameraFacing: String,
) {
  fun topLevelFields(): Map<String, String> =
    mapOf(
      CAMERA_FACING_FIELD to cameraFacing,
    )

  companion object {
    const val CAMERA_FACING_FIELD = "camera_facing"
    const val FRONT = "front"
    const val BACK = "back"

    fun from(rawCameraFacing: String?): AutoliveHeartbeatCameraState? {
      // Trims and lowercases, so " Back " becomes "back"; null or any other value yields null, so
      // the private constructor only ever holds front or back.
      val cameraFacing = rawCameraFacing?.trim()?.lowercase().orEmpty()
      if (cameraFacing != FRONT && cameraFacing != BACK) return null
      return AutoliveHeartbeatCameraState(cameraFacing)
    }
  }
}

/**
 * Every condition must hold: the generation is unchanged, the desired facing equals the sent one,
 * and the actual and pending facings are each unset or equal to the sent one.
 */
internal fun shouldApplyHeartbeatCameraAuthority(
  sentFacing: String,
  sentSelectionGeneration: Int,
  currentSelectionGeneration: Int,
  desiredFacing: String,
  actualFacing: String?,
  pendingFacing: String?,
): Boolean =
  sentSelectionGeneration == currentSelectionGeneration &&
    desiredFacing == sentFacing &&
    (actualFacing == null || actualFacing == sentFacing) &&
    (pendingFacing == null || pendingFacing == sentFacing)

internal fun isCurrentLocalCameraSyncAcknowledged(
  status: String,
  reportedFacing: String?,
  authoritativeFacing: String?,
  sentFacing: String,
  sentSelectionGeneration: Int,
  currentSelectionGeneration: Int,
  desiredFacing: String,
  actualFacing: String?,
): Boolean =
  status.trim().lowercase() in setOf("accepted", "accepted_replay", "current") &&
    reportedFacing?.trim()?.lowercase() == sentFacing &&
    authoritativeFacing?.trim()?.lowercase() == sentFacing &&
    sentSelectionGeneration == currentSelectionGeneration &&
    desiredFacing == sentFacing &&
    actualFacing == sentFacing

/**
 * Unlike the other guards, a result from an older generation is still applied when the server
 * flags a needed capture update or a stale revision.
 */
internal fun shouldApplyServerCameraFromHeartbeat(
  sentSelectionGeneration: Int,
  currentSelectionGeneration: Int,
  captureUpdateRequired: Boolean,
  staleRevision: Boolean,
): Boolean =
  sentSelectionGeneration == currentSelectionGeneration ||
    captureUpdateRequired ||
    staleRevision
