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
            val file = file(context).takeIf { it.isFile }
            file?.readText()?.takeIf { it.isNotBlank() }
        }.getOrNull()
    }

    fun clear(context: Context, sent: String): Result<Unit> = synchronized(lock) {
        runCatching {
            val file = file(context)
            // Comparing with the sent text means a newer crash, written after pendingReport
            // returned, is not deleted. Failures come back in the Result instead of being thrown.
            if (file.isFile && file.readText() == sent) file.delete()
            Unit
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
