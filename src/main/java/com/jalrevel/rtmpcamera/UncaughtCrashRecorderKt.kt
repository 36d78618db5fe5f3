/*
 * Both functions walk the same cause chain. It holds the error plus at most three causes, and it
 * stops early when a cause is null or points back to itself.
 */
@file:JvmName("UncaughtCrashRecorderKt")

package com.jalrevel.rtmpcamera

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Pure helpers for [UncaughtCrashRecorder]: which failures the process may survive, and a
 * bounded text report of the error with its first causes.
 */

/** True for a non-main-thread Exception whose stack, or one of its first causes, runs through com.pedro. */
fun isSurvivableStreamLibraryFailure(onMainThread: Boolean, error: Throwable): Boolean {
    // Errors are never survivable, only Exceptions.
    val looksLikeLibraryLeaf = error is Exception
    // For example, on a worker thread, an app exception caused by one thrown inside com.pedro
    // frames is survivable because the walk reaches that cause. A com.pedro frame found only at
    // the fourth cause is never inspected.
    return !onMainThread && looksLikeLibraryLeaf && generateSequence<Throwable>(error) { cause ->
        cause.cause?.takeIf { it !== cause }
    }.take(CRASH_REPORT_MAX_CAUSES + 1).any { throwable ->
        throwable.stackTrace.any { it.className.startsWith("com.pedro.") }
    }
}

// Limits that keep the stored report short.
private const val CRASH_REPORT_MAX_CAUSES = 3
private const val CRASH_REPORT_FRAMES_PER_THROWABLE = 24
const val CRASH_REPORT_MAX_CHARS = 2_400

fun crashReportText(
    error: Throwable,
    threadName: String,
    appVersion: String,
    survived: Boolean,
    atMs: Long,
): String = buildString {
    // A new formatter is built on each call, so none is shared across threads. The time is always
    // shown in UTC with a literal Z.
    val time = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }.format(Date(atMs))
    appendLine("time=$time version=$appVersion thread=${threadName.take(80)} survived=$survived")
    generateSequence(error) { cause -> cause.cause?.takeIf { it !== cause } }
        .take(CRASH_REPORT_MAX_CAUSES + 1)
        .forEachIndexed { index, throwable ->
            if (index > 0) append("Caused by: ")
            // Messages are cut to 300 characters. A null message leaves only the class name.
            appendLine(throwable.let { value ->
                value.message?.let { message -> "${value.javaClass.name}: ${message.take(300)}" }
                    ?: value.javaClass.name
            })
            // Each throwable shows at most 24 frames, so four throwables come to about 100 lines.
            // The whole text is then cut to 2,400 characters, possibly in the middle of a line.
            throwable.stackTrace.take(CRASH_REPORT_FRAMES_PER_THROWABLE).forEach { appendLine("  at $it") }
        }
}.let { if (it.length <= CRASH_REPORT_MAX_CHARS) it else it.substring(0, CRASH_REPORT_MAX_CHARS) }
