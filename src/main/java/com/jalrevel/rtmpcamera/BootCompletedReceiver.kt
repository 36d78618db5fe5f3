/*
 * Relaunches MainActivity after boot, quick-boot or user-unlock broadcasts, but only on a paired
 * device. The launch intent is marked as started after boot.
 */
package com.jalrevel.rtmpcamera

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Restores the AutoLive control activity after boot or unlock when the
 * device is paired.
 */
class BootCompletedReceiver : BroadcastReceiver() {
    companion object {
        const val EXTRA_STARTED_AFTER_BOOT = "started_after_boot"
    }

    override fun onReceive(context: Context, intent: Intent) {
        val bootEvent =
            intent.action == Intent.ACTION_BOOT_COMPLETED ||
                intent.action == Intent.ACTION_USER_PRESENT ||
                intent.action == "android.intent.action.QUICKBOOT_POWERON"
        // Any other action, or an unpaired device, returns without launching.
        if (!bootEvent || !DeviceCredentialStore(context).isPaired()) return
        // Exceptions from startActivity are logged rather than thrown out of onReceive.
        runCatching {
            // NEW_TASK lets a receiver context start an activity. CLEAR_TOP with SINGLE_TOP reuses
            // an existing MainActivity rather than stacking another.
            context.startActivity(
                Intent(context, MainActivity::class.java)
                    .addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP
                    )
                    .putExtra(EXTRA_STARTED_AFTER_BOOT, true)
            )
        }.onFailure { error ->
            Log.e("JalrevelBoot", "Unable to restore AutoLive after boot", error)
        }
    }
}
