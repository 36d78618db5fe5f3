/*
 * Holds offline recording constants and process-wide state: free-storage thresholds in bytes, the
 * auto-delete age, and a volatile active session id readable from any thread.
 */
package com.jalrevel.rtmpcamera

import android.content.Context

object OfflineRecordingSettings {
    const val PREF_OFFLINE_MODE = "offline_recording_mode"
    const val MIN_FREE_BYTES_TO_START = 1_500L * 1024L * 1024L
    const val MIN_FREE_BYTES_TO_CONTINUE = 600L * 1024L * 1024L

    /** Age after which a finished recording may be auto-deleted. */
    const val AUTO_DELETE_AFTER_MS = 7L * 24L * 60L * 60L * 1000L

    /** Free-storage threshold below which recordings may be auto-deleted. */
    const val AUTO_DELETE_BELOW_FREE_BYTES = 3L * 1024L * 1024L * 1024L

    /** Id of the currently running offline recording session, or null. */
    @Volatile
    var activeSessionId: String? = null

    /**
     * Reads the flag from the "stream_settings" preferences file, defaulting to off when it was
     * never set.
     */
    fun isEnabled(context: Context): Boolean =
        context.getSharedPreferences("stream_settings", Context.MODE_PRIVATE)
            .getBoolean(PREF_OFFLINE_MODE, false)
}
