/*
 * Stand-in for the RallyBoard Admin server that pairs and commands devices. Serves HTTPS for
 * https://admin.rallyboard.example:<port> on the address the hosts file (-Djdk.net.hosts.file=
 * stubs/hosts) gives that name, with a certificate from StandInTls. The run scripts it: it issues
 * pairing QRs, approves, rejects or expires them, sets the config and revokes devices. It answers
 * what AutoliveDeviceApi sends: POST /api/autolive/device/pairing ("scan", "status") and POST
 * /api/autolive/device/control with a device token ("config", and "offline_matches": the matches
 * of a tournament's court, stamped with the server clock). Later runs add control actions with
 * onControl and other paths (a WebSocket, say) with route.
 */
package com.jalrevel.rtmpcamera.stubs

import java.io.Closeable
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class AdminServer : Closeable {
    /** An approved device: what it sent when it scanned, and the token it was given. */
    class Device(val info: JSONObject, val token: String) {
        @Volatile var revoked = false
    }

    private class Pairing(val token: String, val code: String) {
        var device: JSONObject? = null
        var status = "pending"
        var deviceToken: String? = null
    }

    private val lock = Any()
    private val pairings = LinkedHashMap<String, Pairing>()
    private val controls = ConcurrentHashMap<String, (Device, JSONObject) -> MockResponse>()
    private val routes = ConcurrentHashMap<String, (RecordedRequest) -> MockResponse>()
    val devices = CopyOnWriteArrayList<Device>()

    /** What `config` answers (enabled, config_revision, tournament, court, destination, ...). */
    @Volatile var config = JSONObject()

    /** The realtime block handed out with the device token and the config. */
    @Volatile var realtime: JSONObject = JSONObject().put("enabled", false).put("fallback_heartbeat_seconds", 30)

    /** What `offline_matches` lists for a tournament and court: their names and their matches. */
    class Schedule(val tournamentName: String, val courtName: String, val matches: JSONArray)

    /** Schedules by tournament id and court id. */
    val schedules = ConcurrentHashMap<Pair<Long, Long>, Schedule>()

    /** Plays a server that predates the device fingerprint and refuses that field. */
    @Volatile var fingerprintUnsupported = false

    private val server = MockWebServer().apply {
        useHttps(StandInTls.serverCertificates(HOST).sslSocketFactory(), false)
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(lock) { answer(request) }
        }
        start(InetAddress.getByName(HOST), 0)
    }
    val origin = "https://$HOST:${server.port}"

    init {
        onControl("config") { _, _ -> ok(JSONObject(config.toString()).put("realtime", realtime)) }
        onControl("offline_matches") { _, body ->
            val schedule = schedules[body.optLong("tournament_id") to body.optLong("court_id")]
                ?: return@onControl error(404, "NOT_FOUND", "Không tìm thấy sân của giải")
            ok(JSONObject()
                .put("tournament", JSONObject().put("name", schedule.tournamentName))
                .put("court", JSONObject().put("name", schedule.courtName))
                .put("server_time", System.currentTimeMillis())
                .put("matches", schedule.matches))
        }
    }

    /** Issues a pairing token and returns the QR text the Admin page would show for it. */
    fun pairingQr(): String = synchronized(lock) {
        val pairing = Pairing("pt_" + UUID.randomUUID(), (1..6).joinToString("") { "${Random.nextInt(10)}" })
        pairings[pairing.token] = pairing
        JSONObject().put("origin", origin).put("token", pairing.token).toString()
    }

    /** The code the Admin page shows beside the latest pairing, to compare with the device's. */
    fun confirmationCode(): String = synchronized(lock) { pairings.values.last().code }

    /** Approves the latest pairing, which a device must have scanned. */
    fun approve(): Device = synchronized(lock) {
        val pairing = pairings.values.last()
        val device = Device(checkNotNull(pairing.device) { "no device scanned the QR" }, "dt_" + UUID.randomUUID())
        devices += device
        pairing.deviceToken = device.token
        pairing.status = "approved"
        device
    }

    fun reject() = synchronized(lock) { pairings.values.last().status = "rejected" }

    fun expire() = synchronized(lock) { pairings.values.last().status = "expired" }

    fun revoke(device: Device = devices.last()) {
        device.revoked = true
    }

    /** Answers control [action] for a known, unrevoked device. */
    fun onControl(action: String, handler: (Device, JSONObject) -> MockResponse) {
        controls[action] = handler
    }

    /** Answers every request to [path] (query left out) before the device API is looked at. */
    fun route(path: String, handler: (RecordedRequest) -> MockResponse) {
        routes[path] = handler
    }

    override fun close() = server.shutdown()

    private fun answer(request: RecordedRequest): MockResponse {
        routes[request.requestUrl?.encodedPath]?.let { return it(request) }
        val body = runCatching { JSONObject(request.body.readUtf8()) }.getOrNull()
            ?: return error(400, "BAD_REQUEST", "Body must be a JSON object")
        return when (request.requestUrl?.encodedPath) {
            "/api/autolive/device/pairing" -> pairing(body)
            "/api/autolive/device/control" -> control(request, body)
            else -> error(404, "NOT_FOUND", "Not found")
        }
    }

    private fun pairing(body: JSONObject): MockResponse {
        val pairing = pairings[body.optString("token")]
            ?: return error(404, "AUTOLIVE_PAIRING_TOKEN_INVALID", "Mã ghép không hợp lệ")
        return when (body.optString("action")) {
            "scan" -> {
                val device = body.optJSONObject("device")
                    ?: return error(400, "BAD_REQUEST", "device is required")
                if (fingerprintUnsupported && device.has("device_fingerprint")) {
                    return reply(400, JSONObject().put("code", "BAD_REQUEST")
                        .put("message", "Field device_fingerprint is not supported").put("field", "device_fingerprint"))
                }
                if (pairing.status != "pending") return error(409, "AUTOLIVE_PAIRING_CLOSED", "Mã ghép đã đóng")
                pairing.device = device
                ok(JSONObject().put("confirmation_code", pairing.code).put("poll_after_seconds", 2))
            }
            "status" -> {
                if (pairing.device?.optString("device_id") != body.optString("device_id")) {
                    return error(403, "AUTOLIVE_PAIRING_DEVICE_MISMATCH", "Thiết bị không khớp mã ghép")
                }
                ok(JSONObject().put("status", pairing.status).apply {
                    pairing.deviceToken?.let { put("device_token", it).put("realtime", realtime) }
                })
            }
            else -> error(400, "BAD_REQUEST", "Unknown pairing action")
        }
    }

    private fun control(request: RecordedRequest, body: JSONObject): MockResponse {
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ")
        val device = devices.firstOrNull { it.token == token }
            ?: return error(401, "AUTOLIVE_DEVICE_TOKEN_INVALID", "Token thiết bị không hợp lệ")
        if (device.revoked) return error(401, "AUTOLIVE_DEVICE_REVOKED", "Thiết bị đã bị thu hồi")
        val handler = controls[body.optString("action")]
            ?: return error(400, "BAD_REQUEST", "Unknown control action")
        return handler(device, body)
    }

    companion object {
        const val HOST = "admin.rallyboard.example"

        fun reply(httpCode: Int, json: JSONObject): MockResponse = MockResponse()
            .setResponseCode(httpCode)
            .setHeader("Content-Type", "application/json")
            .setBody(json.toString())

        fun ok(data: JSONObject): MockResponse = reply(200, JSONObject().put("ok", true).put("data", data))

        fun error(httpCode: Int, code: String, message: String): MockResponse =
            reply(httpCode, JSONObject().put("ok", false).put("code", code).put("message", message))
    }
}
