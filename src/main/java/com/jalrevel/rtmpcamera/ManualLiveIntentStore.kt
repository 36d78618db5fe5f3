/*
 * Remembers that the user started a manual live, from its start until its stop. It is persisted so
 * the intent outlives a crash or restart, and pairing stays locked while it is set.
 */
package com.jalrevel.rtmpcamera

import android.content.Context

object ManualLiveIntentStore {
    private const val PREFS = "manual_live_intent"
    private const val REQUESTED = "manual_live_requested"

    fun setRequested(context: Context, requested: Boolean): Boolean =
        prefs(context).edit().putBoolean(REQUESTED, requested).commit()

    fun isRequested(context: Context): Boolean = prefs(context).getBoolean(REQUESTED, false)

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
