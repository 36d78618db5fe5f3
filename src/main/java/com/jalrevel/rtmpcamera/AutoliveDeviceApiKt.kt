/*
 * Detects a server rejection of an unsupported request field and rewrites stored JSON request
 * bodies. The rejection check needs HTTP 400 and a message in either the Vietnamese or the English
 * wording. It can then be narrowed to one requested field. Both body helpers parse into a new
 * JSONObject, so the caller's object or string is left unchanged.
 */
@file:JvmName("AutoliveDeviceApiKt")

package com.jalrevel.rtmpcamera

import java.util.Locale
import org.json.JSONObject

/**
 * Key inside the pairing body's device object, dropped by pairingBodyWithoutDeviceFingerprint.
 */
const val AUTOLIVE_DEVICE_FINGERPRINT_FIELD = "device_fingerprint"

/**
 * Matches only snake_case-style tokens such as device_fingerprint. Plain or camelCase words never
 * match, so such a field cannot be confirmed from the message.
 */
private val AUTOLIVE_UNSUPPORTED_FIELD_NAME =
    Regex("\\b[a-z][a-z0-9]*_[a-z0-9_]+\\b", RegexOption.IGNORE_CASE)

internal fun isAutoliveUnsupportedFieldResponse(
    response: AutoliveDeviceApi.Response,
    fieldName: String? = null,
): Boolean {
    if (response.httpCode != 400) return false
    val detail = response.message.orEmpty()
    val unsupported = (detail.contains("trường", ignoreCase = true) &&
        detail.contains("không được hỗ trợ", ignoreCase = true)) ||
        detail.contains("unsupported field", ignoreCase = true) ||
        (detail.contains("field", ignoreCase = true) &&
            detail.contains("not supported", ignoreCase = true))
    if (!unsupported) return false
    // With no field name, or a blank one, any unsupported-field rejection counts.
    val expectedRaw = fieldName?.trim()?.ifBlank { null } ?: return true
    val expected = expectedRaw.lowercase(Locale.ROOT)
    val payload = response.payload()
    // An explicit field in the payload takes precedence over field names found in the message.
    val explicitField = sequenceOf("field", "unsupported_field", "unsupportedField")
        .mapNotNull { payload?.optString(it)?.trim()?.takeIf(String::isNotBlank) }
        .firstOrNull()
    if (explicitField != null) return explicitField.equals(expected, ignoreCase = true)
    val namedFields = AUTOLIVE_UNSUPPORTED_FIELD_NAME.findAll(detail)
        .map { it.value.lowercase(Locale.ROOT) }
        .toSet()
    // Accept only an unnamed rejection or one that names the requested field.
    return namedFields.isEmpty() || namedFields.contains(expected)
}

/** Returns a copy of the pairing body with the device fingerprint removed from its device object. */
internal fun pairingBodyWithoutDeviceFingerprint(body: JSONObject): JSONObject =
    JSONObject(body.toString()).also { payload ->
        payload.optJSONObject("device")?.remove(AUTOLIVE_DEVICE_FINGERPRINT_FIELD)
    }

/**
 * Re-stamps a stored heartbeat body with the next ordering snapshot and the given session id
 * (removed when blank). Returns null if the body cannot be rebuilt.
 */
internal fun refreezeAutoliveHeartbeatBody(
    bodyJson: String,
    sessionId: String?,
    nextOrdering: () -> AutoliveHeartbeatOrdering.Snapshot = AutoliveHeartbeatOrdering::next,
): String? = runCatching {
    // Parsing comes before nextOrdering(), so malformed JSON returns null through runCatching
    // without using up a heartbeat sequence number.
    JSONObject(bodyJson).apply {
        val ordering = nextOrdering()
        put("process_instance_id", ordering.processInstanceId)
        put("heartbeat_sequence", ordering.sequence)
        // The session id is trimmed. A null or blank id removes any stored session_id instead of
        // writing an empty one.
        if (sessionId.isNullOrBlank()) remove("session_id") else put("session_id", sessionId.trim())
    }.toString()
}.getOrNull()
