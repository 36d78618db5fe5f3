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
        val launchOptions: Bundle? = if (Build.VERSION.SDK_INT >= 34) {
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
