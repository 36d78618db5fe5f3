/*
 * Decides whether an AutoLive stop was caused by one of a fixed set of configuration or lifecycle
 * reasons after which a restart is allowed.
 */
package com.jalrevel.rtmpcamera

private val RESTARTABLE_CONFIGURATION_STOP_REASONS = setOf(
    "assignment_changed",
    "tournament_changed",
    "stream_targets_changed",
    "destinations_changed",
    "live_config_update_unsupported",
    "config_changed",
    "activity_destroyed_before_start",
    "invalid_stream_targets",
    "invalid_capture_profile",
    "invalid_overlay_config",
    "background_start_deferred",
    "foreground_service_start_failed",
    "client_activity_recreated",
    "client_session_reconciliation"
)

internal fun isAutoliveStopRestartSafe(reason: String): Boolean {
    // Matching ignores surrounding whitespace and case, so " Config_Changed " counts. Unknown or
    // empty reasons give false.
    return reason.trim().lowercase() in RESTARTABLE_CONFIGURATION_STOP_REASONS
}
