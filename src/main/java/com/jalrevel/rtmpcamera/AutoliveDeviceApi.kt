/*
 * Talks to the RallyBoard Admin server for this device: the pairing exchange, which runs before a
 * device token exists, and the authenticated control calls (config, heartbeats, matches) made with
 * the stored token. Both post JSON with the platform's HTTP client and never throw: a call that
 * gets no answer comes back with httpCode 0.
 */
package com.jalrevel.rtmpcamera

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONObject

class AutoliveDeviceApi(context: Context) {
    private val appContext = context.applicationContext
    private val credentials = DeviceCredentialStore(appContext)

    /**
     * One server answer. Results come under "data" and errors flat as "code" and "message", so
     * payload() falls back to the whole body. credentialEpoch is the epoch of the credentials a
     * control call was sent with, and null for pairing calls.
     */
    class Response(val httpCode: Int, val json: JSONObject?, val credentialEpoch: Long? = null) {
        val message: String? get() = json?.optString("message")?.takeIf(String::isNotBlank)
        val errorCode: String? get() = json?.optString("code")?.takeIf(String::isNotBlank)

        fun payload(): JSONObject? = json?.optJSONObject("data") ?: json

        fun isSuccessful(): Boolean = httpCode in 200..299
    }

    /** The device object of the pairing body; put drops a null, so a missing fingerprint is left out. */
    fun deviceInfo(): JSONObject = JSONObject()
        .put("device_id", credentials.deviceId())
        .put("name", credentials.deviceName())
        .put("model", "${Build.MANUFACTURER} ${Build.MODEL}")
        .put("app_version", BuildConfig.VERSION_NAME)
        .put(
            AUTOLIVE_DEVICE_FINGERPRINT_FIELD,
            deriveAutoliveDeviceFingerprint(
                Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID),
                appContext.packageName,
                Build.VERSION.SDK_INT,
            ),
        )

    fun pairing(origin: String, body: JSONObject): Response {
        val response = post(origin + PAIRING_PATH, body, null, null)
        // A server that predates the fingerprint refuses the field; pairing goes on without it.
        return if (isAutoliveUnsupportedFieldResponse(response, AUTOLIVE_DEVICE_FINGERPRINT_FIELD))
            post(origin + PAIRING_PATH, pairingBodyWithoutDeviceFingerprint(body), null, null)
        else response
    }

    /**
     * Sends [action] with the fields of [body] (copied, the caller's object stays as it is) to the
     * stored origin. Token, origin and epoch come from one snapshot, so the answer names the
     * pairing it was sent for even if the pairing changes meanwhile.
     */
    fun control(action: String, body: JSONObject? = null): Response {
        val snapshot = credentials.credentialSnapshot()
        val token = snapshot.token ?: return Response(0, null, snapshot.epoch)
        val request = JSONObject(body?.toString() ?: "{}").put("action", action)
        return post(snapshot.origin + CONTROL_PATH, request, token, snapshot.epoch)
    }

    internal fun refreezeHeartbeatBody(body: String, sessionId: String?): String? =
        refreezeAutoliveHeartbeatBody(body, sessionId)

    private fun post(url: String, body: JSONObject, token: String?, epoch: Long?): Response = try {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("Accept", "application/json")
            token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = connection.responseCode
            val text = (if (code < 400) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() }
            Response(code, text?.let { runCatching { JSONObject(it) }.getOrNull() }, epoch)
        } finally {
            connection.disconnect()
        }
    } catch (_: Exception) {
        Response(0, null, epoch)
    }

    private companion object {
        const val PAIRING_PATH = "/api/autolive/device/pairing"
        const val CONTROL_PATH = "/api/autolive/device/control"
    }
}

/*
 * Detects a server rejection of an unsupported request field and rewrites stored JSON request
 * bodies. The rejection check needs HTTP 400 and a message in either the Vietnamese or the English
 * wording. It can then be narrowed to one requested field. Both body helpers parse into a new
 * JSONObject, so the caller's object or string is left unchanged.
 */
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
