/*
 * Logs, once per process, why the app's previous process exited, using Android's historical
 * process exit reasons on API 30 and later. The lookup runs on a background daemon thread so the
 * caller is never blocked. Every failure is caught and logged as a warning. Up to MAX_RECORDS exit
 * records are copied into LocalProcessExitRecord values. latestOwnProcessExit then picks the one
 * to log for the current process name.
 */
package com.jalrevel.rtmpcamera

import android.app.ActivityManager
import android.app.Application
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean

object PreviousProcessExitDiagnostics {
    private const val TAG = "JalrevelProcessExit"
    const val MAX_RECORDS = 8

    private val requested = AtomicBoolean(false)

    fun logPreviousExit(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        // Only the first call starts the worker. Later calls return at once, even if that first
        // attempt failed.
        if (!requested.compareAndSet(false, true)) return
        runCatching {
            val appContext = context.applicationContext
            Thread({
                runCatching {
                    val manager = appContext.getSystemService(ActivityManager::class.java) ?: return@runCatching
                    val expectedProcess = Application.getProcessName()
                    val exits = manager
                        .getHistoricalProcessExitReasons(appContext.packageName, 0, MAX_RECORDS)
                        .take(MAX_RECORDS)
                        .map { info ->
                            LocalProcessExitRecord(
                                processName = info.processName,
                                reason = info.reason,
                                importance = info.importance,
                                status = info.status,
                                timestampMs = info.timestamp
                            )
                        }
                    latestOwnProcessExit(exits, expectedProcess)?.let { exit ->
                        Log.i(TAG, localProcessExitLog(exit))
                    }
                }.onFailure {
                    Log.w(TAG, "Previous process exit reason unavailable")
                }
            }, "autolive-exit-diagnostics").apply {
                // As a daemon thread, the worker never keeps the process alive.
                isDaemon = true
            }.start()
        }.onFailure {
            Log.w(TAG, "Previous process exit diagnostics worker unavailable")
        }
    }
}

internal fun latestOwnProcessExit(
    records: List<LocalProcessExitRecord>,
    ownProcessName: String
): LocalProcessExitRecord? =
    if (ownProcessName.isBlank()) {
        null
    } else {
        // Only the first eight records are scanned. Entries with a zero or negative timestamp are
        // skipped, and no match yields null.
        records.take(PreviousProcessExitDiagnostics.MAX_RECORDS)
            .filter { record -> record.processName == ownProcessName && record.timestampMs > 0L }
            .maxByOrNull { record -> record.timestampMs }
    }

internal fun localProcessExitLog(record: LocalProcessExitRecord): String {
    // Any code not in this table becomes unknown, but the raw code is still logged as reason_code.
    val reason = when (record.reason) {
        ApplicationExitInfo.REASON_ANR -> "anr"
        ApplicationExitInfo.REASON_CRASH -> "java_crash"
        ApplicationExitInfo.REASON_CRASH_NATIVE -> "native_crash"
        ApplicationExitInfo.REASON_DEPENDENCY_DIED -> "dependency_died"
        ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE -> "excessive_resources"
        ApplicationExitInfo.REASON_EXIT_SELF -> "exit_self"
        ApplicationExitInfo.REASON_FREEZER -> "freezer"
        ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "initialization_failure"
        ApplicationExitInfo.REASON_LOW_MEMORY -> "low_memory"
        ApplicationExitInfo.REASON_OTHER -> "other"
        ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE -> "package_state_change"
        ApplicationExitInfo.REASON_PACKAGE_UPDATED -> "package_update"
        ApplicationExitInfo.REASON_PERMISSION_CHANGE -> "permission_change"
        ApplicationExitInfo.REASON_SIGNALED -> "signaled"
        ApplicationExitInfo.REASON_USER_REQUESTED -> "user_requested"
        ApplicationExitInfo.REASON_USER_STOPPED -> "user_stopped"
        else -> "unknown"
    }
    return "event=previous_process_exit reason=$reason reason_code=${record.reason} importance=${record.importance} " +
        "status=${record.status} timestamp_ms=${record.timestampMs}"
}
