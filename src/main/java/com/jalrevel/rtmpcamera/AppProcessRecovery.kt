/*
 * Schedules a relaunch of the app through an elapsed-realtime alarm that may fire while idle and
 * carries the launcher intent. It then kills the current process on the main looper a short while
 * later. A volatile flag makes repeat calls no-ops once a restart is scheduled, and the flag is
 * cleared again if scheduling throws.
 */
package com.jalrevel.rtmpcamera

import android.app.ActivityOptions
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import kotlin.system.exitProcess

/**
 * Restarts this installed APK through its launcher intent: an alarm relaunches
 * the app and the current process exits shortly after.
 */
internal object AppProcessRecovery {
    private const val RESTART_REQUEST_CODE = 9174

    /**
     * The relaunch fires 900 ms after scheduling and the process exits 250 ms after scheduling, so
     * the old process is gone before the alarm starts the new one.
     */
    private const val RELAUNCH_DELAY_MS = 900L
    private const val PROCESS_EXIT_DELAY_MS = 250L

    @Volatile
    private var restartScheduled = false

    fun restart(context: Context): Boolean {
        // Returns true without rescheduling, since an earlier call already armed an alarm and a
        // pending exit.
        if (restartScheduled) return true
        val appContext = context.applicationContext
        val launchIntent = appContext.packageManager
            .getLaunchIntentForPackage(appContext.packageName)
            ?: return false
        // CLEAR_TASK together with NEW_TASK starts the relaunch as a fresh task instead of
        // stacking onto any remaining one.
        launchIntent.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TASK,
        )
        val launchOptions: Bundle? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Android 14+ requires the creator to opt in to background
            // activity starts from the PendingIntent.
            ActivityOptions.makeBasic()
                .setPendingIntentCreatorBackgroundActivityStartMode(
                    ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED,
                )
                .toBundle()
        } else {
            null
        }
        // The fixed request code plus FLAG_CANCEL_CURRENT replaces any earlier PendingIntent from
        // this path with this one.
        val restartIntent = PendingIntent.getActivity(
            appContext,
            RESTART_REQUEST_CODE,
            launchIntent,
            PendingIntent.FLAG_CANCEL_CURRENT or
                PendingIntent.FLAG_IMMUTABLE,
            launchOptions,
        )
        val alarmManager = appContext.getSystemService(AlarmManager::class.java) ?: return false
        runCatching {
            // The flag is set before arming the alarm and reset on failure, so a call that throws
            // can be retried.
            restartScheduled = true
            alarmManager.setAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + RELAUNCH_DELAY_MS,
                restartIntent,
            )
            Handler(Looper.getMainLooper()).postDelayed(
                {
                    // The alarm is set; end this process so the relaunch starts fresh.
                    android.os.Process.killProcess(android.os.Process.myPid())
                    exitProcess(0)
                },
                PROCESS_EXIT_DELAY_MS,
            )
        }.onFailure {
            restartScheduled = false
            return false
        }
        return true
    }
}

/*
 * Pure decision helpers for process recovery. They decide when a stuck media teardown should
 * escalate, how a recovery response maps to an action, and whether a legacy reason or an upgrade
 * reset applies.
 */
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
