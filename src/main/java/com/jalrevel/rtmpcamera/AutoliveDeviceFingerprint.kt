/*
 * Builds a stable, per-app device fingerprint by hashing a fixed domain string, the app namespace
 * and the Android ID with SHA-256. Both inputs are trimmed and lowercased with Locale.ROOT, so
 * case and surrounding whitespace do not change the result.
 */
package com.jalrevel.rtmpcamera

import android.os.Build
import java.security.MessageDigest
import java.util.Locale

private const val AUTOLIVE_DEVICE_FINGERPRINT_DOMAIN =
    "jalrevel-autolive-device-fingerprint-v1"

/** Android ID value that is never accepted as a device identity. */
private const val LEGACY_BROKEN_ANDROID_ID =
    "9774d56d682e549c"

/**
 * Derives a SHA-256 hex fingerprint from the normalized Android ID and app namespace. Returns null
 * below API 26 or when either input is blank or the Android ID is rejected.
 */
internal fun deriveAutoliveDeviceFingerprint(
    androidId: String?,
    appNamespace: String,
    sdkInt: Int,
): String? {
    // Any API level below 26 (O) yields null.
    if (sdkInt < Build.VERSION_CODES.O) return null
    val normalizedAndroidId = androidId?.trim()?.lowercase(Locale.ROOT)
        ?.takeIf { it.isNotBlank() && it != LEGACY_BROKEN_ANDROID_ID }
        ?: return null
    val normalizedNamespace = appNamespace.trim().lowercase(Locale.ROOT).ifBlank { return null }
    // NUL separators keep the fields from running together, so namespace "ab" with id "c" hashes
    // differently from "a" with "bc".
    val material = "$AUTOLIVE_DEVICE_FINGERPRINT_DOMAIN\u0000$normalizedNamespace\u0000$normalizedAndroidId"
    // The result is always 64 lowercase hex characters. Masking with 0xff stops negative bytes
    // from formatting sign-extended.
    return MessageDigest.getInstance("SHA-256")
        .digest(material.toByteArray(Charsets.UTF_8))
        .joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
}
