/*
 * Installs a process-wide default uncaught-exception handler that first writes a bounded report to
 * app storage, then either keeps the process alive or passes the crash on. One lock serialises
 * writing, reading and conditional deletion of the single report file.
 */
package com.jalrevel.rtmpcamera

import android.content.Context
import android.os.Looper
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.system.exitProcess

/**
 * Durable record of the LAST uncaught crash.
 *
 * Stream-library guard: a **non-main** failure whose stack runs through the com.pedro stream
 * library is logged and the process is kept alive. Every other crash still reaches the prior
 * handler (or kills the process if there is none). The report is always written first.
 *
 * [pendingReport] -> [clear] deletes the stored report only if it still equals what was sent.
 */
object UncaughtCrashRecorder {
    private const val TAG = "JalrevelCrash"
    private const val FILE_NAME = "autolive-last-crash.txt"

    private val lock = Any()
    @Volatile private var installed = false

    @Volatile private var survivedListener: (() -> Unit)? = null

    fun install(context: Context, appVersion: String, onSurvived: () -> Unit) {
        // Set before the once-only guard, so a repeat install replaces the listener while the
        // handler itself is installed only once.
        survivedListener = onSurvived
        synchronized(lock) {
            if (installed) return
            installed = true
        }
        val appContext = context.applicationContext
        // Captured before replacement, so crashes that are not survivable still reach whatever
        // handler was set earlier.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            val onMainThread = thread === Looper.getMainLooper().thread
            // If the check itself throws, the crash is treated as not survivable.
            val survivable = runCatching { isSurvivableStreamLibraryFailure(onMainThread, error) }.getOrDefault(false)
            // Wrapped so that a failed write cannot stop the crash from being handled.
            runCatching {
                write(appContext, crashReportText(error, thread.name, appVersion, survivable, System.currentTimeMillis()))
            }
            if (survivable) {
                Log.e(TAG, "Stream library failure on ${thread.name}; process kept alive", error)
                runCatching { survivedListener?.invoke() }
                return@setDefaultUncaughtExceptionHandler
            }
            if (previous != null) {
                previous.uncaughtException(thread, error)
            } else {
                android.os.Process.killProcess(android.os.Process.myPid())
                exitProcess(10)
            }
        }
    }

    fun pendingReport(context: Context): String? = synchronized(lock) {
        runCatching {
            // A missing, blank or unreadable file yields null.
            file(context).takeIf { it.isFile }?.readText()?.takeIf { it.isNotBlank() }
        }.getOrNull()
    }

    fun clear(context: Context, sent: String): Result<Unit> = synchronized(lock) {
        runCatching {
            val file = file(context)
            // Comparing with the sent text means a newer crash, written after pendingReport
            // returned, is not deleted. Failures come back in the Result instead of being thrown.
            if (file.isFile && file.readText() == sent) file.delete()
        }
    }

    private fun write(context: Context, report: String) {
        synchronized(lock) {
            // Overwrites the previous report and syncs the descriptor, so the bytes reach storage
            // before the process is killed.
            FileOutputStream(file(context), false).use { stream ->
                stream.write(report.toByteArray(Charsets.UTF_8))
                stream.fd.sync()
            }
        }
    }

    private fun file(context: Context): File =
        File(context.applicationContext.filesDir, FILE_NAME)
}

/*
 * Both functions walk the same cause chain. It holds the error plus at most three causes, and it
 * stops early when a cause is null or points back to itself.
 */
/**
 * Pure helpers for [UncaughtCrashRecorder]: which failures the process may survive, and a
 * bounded text report of the error with its first causes.
 */

/** True for a non-main-thread Exception whose stack, or one of its first causes, runs through com.pedro. */
fun isSurvivableStreamLibraryFailure(onMainThread: Boolean, error: Throwable): Boolean {
    // Errors are never survivable, only Exceptions.
    val isException = error is Exception
    // For example, on a worker thread, an app exception caused by one thrown inside com.pedro
    // frames is survivable because the walk reaches that cause. A com.pedro frame found only at
    // the fourth cause is never inspected.
    return !onMainThread && isException && generateSequence<Throwable>(error) { cause ->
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
            appendLine(
                throwable.message?.let { message -> "${throwable.javaClass.name}: ${message.take(300)}" }
                    ?: throwable.javaClass.name
            )
            // Each throwable shows at most 24 frames, so four throwables come to about 100 lines.
            // The whole text is then cut to 2,400 characters, possibly in the middle of a line.
            throwable.stackTrace.take(CRASH_REPORT_FRAMES_PER_THROWABLE).forEach { appendLine("  at $it") }
        }
}.let { if (it.length <= CRASH_REPORT_MAX_CHARS) it else it.substring(0, CRASH_REPORT_MAX_CHARS) }
