/*
 * Finds the newest exit record for this app's own process and turns it into a single key=value log
 * line. latestOwnProcessExit picks the record, and a non-null result is then passed to
 * localProcessExitLog, which maps the ApplicationExitInfo reason code to a short label.
 */
package com.jalrevel.rtmpcamera

import android.app.ApplicationExitInfo

internal fun latestOwnProcessExit(
    records: List<LocalProcessExitRecord>,
    ownProcessName: String
): LocalProcessExitRecord? =
    if (ownProcessName.isBlank()) {
        null
    } else {
        // Only the first eight records are scanned. Entries with a zero or negative timestamp are
        // skipped, and no match yields null.
        records.take(8)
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
