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
