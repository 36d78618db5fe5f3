/*
 * The fields of one ApplicationExitInfo that the previous-exit log needs, copied so the choice and
 * the log line stay free of Android types.
 */
package com.jalrevel.rtmpcamera

internal data class LocalProcessExitRecord(
    val processName: String,
    val reason: Int,
    val importance: Int,
    val status: Int,
    val timestampMs: Long
)
