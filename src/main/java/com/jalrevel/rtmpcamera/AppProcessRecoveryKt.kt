/*
 * Pure decision helpers for process recovery. They decide when a stuck media teardown should
 * escalate, how a recovery response maps to an action, and whether a legacy reason or an upgrade
 * reset applies.
 */
@file:JvmName("AppProcessRecoveryKt")

package com.jalrevel.rtmpcamera

/**
 * True once a media teardown that is still blocked has been running for at
 * least [timeoutMs].
 */
internal fun shouldEscalateStuckMediaTeardown(
    teardownStillBlocked: Boolean,
    startedAtMs: Long,
    nowMs: Long,
    timeoutMs: Long,
): Boolean = teardownStillBlocked &&
    startedAtMs > 0L &&
    timeoutMs > 0L &&
    nowMs - startedAtMs >= timeoutMs

/**
 * Checks run in order, so a stop command or blocked_by_stop wins over a start, and a start command
 * wins over any release status. An unsuccessful response, or an unknown or null status, keeps
 * retrying.
 */
internal fun interruptedProcessRecoveryDecision(
    responseSuccessful: Boolean,
    recoveryStatus: String?,
    hasStartCommand: Boolean,
    hasStopCommand: Boolean,
): InterruptedProcessRecoveryDecision = when {
    !responseSuccessful -> InterruptedProcessRecoveryDecision.KEEP_RETRYING
    hasStopCommand || recoveryStatus == "blocked_by_stop" ->
        InterruptedProcessRecoveryDecision.FOLLOW_SERVER_STOP
    hasStartCommand || recoveryStatus in setOf("queued", "already_queued") ->
        InterruptedProcessRecoveryDecision.ACCEPT_SERVER_START
    // Only these three statuses release the local session; for example, a successful response with
    // status disabled and no commands releases it.
    recoveryStatus in setOf("disabled", "session_not_active", "session_mismatch") ->
        InterruptedProcessRecoveryDecision.RELEASE_STALE_LOCAL_SESSION
    else -> InterruptedProcessRecoveryDecision.KEEP_RETRYING
}

/**
 * A legacy recovery reason becomes a stop when resume was requested and the
 * reason is present but not one of the operator/admin stop reasons.
 */
internal fun shouldPromoteLegacyProcessRecoveryStop(
    reason: String?,
    resumeRequested: Boolean,
): Boolean = resumeRequested &&
    !reason.isNullOrBlank() &&
    reason !in setOf("operator_stop", "stopped_by_admin", "admin_stop")

/**
 * Only a paired auto-mode install that has not applied the migration and has
 * no active outputs may reset its local runtime state.
 */
internal fun shouldResetLocalRuntimeForUpgrade(
    autoModeEnabled: Boolean,
    paired: Boolean,
    migrationApplied: Boolean,
    hasActiveOutputs: Boolean,
): Boolean = autoModeEnabled && paired && !migrationApplied && !hasActiveOutputs
