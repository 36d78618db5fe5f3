package com.jalrevel.rtmpcamera

/**
 * Private constructor means every instance passed through from, so cameraFacing is always "front"
 * or "back".
 */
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
      // Null becomes "", which fails both checks, so null, blank and unknown values all return
      // null.
      val cameraFacing = rawCameraFacing?.trim()?.lowercase().orEmpty()
      if (cameraFacing != FRONT && cameraFacing != BACK) return null
      return AutoliveHeartbeatCameraState(cameraFacing)
    }
  }
}
