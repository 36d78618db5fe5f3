/*
 * Stand-in for the RallyBoard Admin server that pairs and commands devices. Serves HTTPS for
 * https://admin.rallyboard.example:<port> on the address the hosts file (-Djdk.net.hosts.file=
 * stubs/hosts) gives that name, with a certificate from StandInTls. The run scripts it: it issues
 * pairing QRs, approves, rejects or expires them, sets the config and revokes devices. It answers
 * what AutoliveDeviceApi sends: POST /api/autolive/device/pairing ("scan", "status") and POST
 * /api/autolive/device/control with a device token ("config", and "offline_matches": the matches
 * of a tournament's court, stamped with the server clock; "heartbeat", which orders each device's
 * heartbeats, hands a device the sections of a config revision it has not applied and keeps which
 * camera is authoritative; "crash_report"; "recover_session" and "screenshot"). It queues the start,
 * stop and screenshot commands the run asks for into heartbeat answers, keeps the live session and
 * confirms a device's final stop heartbeat, or refuses it as the run scripts. Its realtime channel is a WebSocket at
 * /realtime/v1/websocket that answers a join and pushes the wakes the run asks for. Later runs add
 * control actions with onControl and other paths with route.
 */
package com.jalrevel.rtmpcamera.stubs

import java.io.Closeable
import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random
import okhttp3.WebSocket
import okhttp3.WebSocketListener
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
        // Heartbeat ordering: the current process id, the ones it replaced, the last sequence taken.
        var processId: String? = null
        val retiredProcessIds = mutableSetOf<String>()
        var acceptedSequence = 0L
        /** The camera the server holds for the device: the config's, or one switched by hand. */
        var cameraFacing: String? = null
        /** The last heartbeat taken, to tell a retry of it from another body under its sequence. */
        var acceptedBody: String? = null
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

    /** Heartbeats and crash reports as devices sent them. */
    val heartbeats = CopyOnWriteArrayList<JSONObject>()
    val crashReports = CopyOnWriteArrayList<String>()

    /** Plays a server that only flags a device's missing config sections; it then fetches the config. */
    @Volatile var sectionsInHeartbeat = true

    /** Realtime sockets that joined the channel. */
    val realtimeSockets = CopyOnWriteArrayList<WebSocket>()

    /** The live session the server runs on the device (null: none) and the commands queued for it. */
    @Volatile var session: String? = null
        private set
    private var endingSession = false
    private var startCommand: JSONObject? = null
    private val commands = ArrayList<JSONObject>()

    /** Final stop heartbeats the server confirmed, and the screenshots devices sent. */
    val confirmedStops = CopyOnWriteArrayList<JSONObject>()
    val screenshots = CopyOnWriteArrayList<ByteArray>()

    /** How the next final stop heartbeats are refused: "stale_sequence", "retired_process" or "payload_mismatch". */
    val stopRefusals = java.util.concurrent.ConcurrentLinkedQueue<String>()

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
        onControl("heartbeat", ::heartbeat)
        onControl("crash_report") { _, body ->
            crashReports += body.getString("report")
            ok(JSONObject().put("received", true))
        }
        // A device left with a session after a restart: a session still held is started again.
        onControl("recover_session") { _, _ ->
            val status = when {
                commands.any { it.optString("action") == "stop_live" } -> "blocked_by_stop"
                session == null || endingSession -> "session_not_active"
                else -> "queued".also { queue(JSONObject(startCommand.toString())) }
            }
            ok(JSONObject().put("recovery_status", status).put("commands", JSONArray(commands)))
        }
        onControl("screenshot") { _, body ->
            screenshots += java.util.Base64.getDecoder().decode(body.getString("image_base64"))
            commands.removeAll { it.optString("id") == body.optString("command_id") }
            ok(JSONObject().put("received", true))
        }
        route("/realtime/v1/websocket") { request ->
            if (request.requestUrl?.queryParameter("apikey") != realtime.optString("publishable_key")) {
                error(401, "UNAUTHORIZED", "Invalid API key")
            } else MockResponse().withWebSocketUpgrade(realtimeListener)
        }
    }

    /** Turns the realtime channel on: the descriptor handed out from now on names it. */
    fun enableRealtime() {
        realtime = JSONObject().put("enabled", true).put("fallback_heartbeat_seconds", 30)
            .put("transport", "supabase_broadcast_v1").put("url", origin)
            .put("publishable_key", "pk_" + UUID.randomUUID().toString().replace("-", ""))
            .put("topic", "autolive-device:" + UUID.randomUUID()).put("event", "wake")
            .put("private", false).put("minimum_refresh_interval_seconds", 2)
    }

    /** Pushes a wake to every joined device, as a broadcast on the channel's topic. */
    fun wake(reasons: List<String>, configRevision: Long? = null) {
        val wake = JSONObject().put("type", "autolive_device_wake").put("wake_id", UUID.randomUUID().toString())
            .put("reasons", JSONArray(reasons)).put("config_revision", configRevision)
            .put("occurred_at", java.time.Instant.now().toString())
        val message = JSONObject().put("topic", "realtime:" + realtime.getString("topic")).put("event", "broadcast")
            .put("payload", JSONObject().put("type", "broadcast").put("event", "wake").put("payload", wake))
        realtimeSockets.forEach { it.send(message.toString()) }
    }

    // Phoenix channel frames: a join of the channel's topic and the socket's heartbeats are answered ok.
    private val realtimeListener = object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            val frame = JSONObject(text)
            val joined = frame.optString("event") == "phx_join" &&
                frame.optString("topic") == "realtime:" + realtime.optString("topic")
            if (!joined && frame.optString("event") != "heartbeat") return
            if (joined) realtimeSockets += webSocket
            webSocket.send(JSONObject().put("topic", frame.optString("topic")).put("event", "phx_reply")
                .put("ref", frame.optString("ref"))
                .put("payload", JSONObject().put("status", "ok").put("response", JSONObject())).toString())
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            realtimeSockets -= webSocket
            webSocket.close(code, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: okhttp3.Response?) {
            realtimeSockets -= webSocket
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

    /** Queues a start of a new live session to [destinations] (rtmp urls); returns the session id. */
    fun startLive(vararg destinations: String): String = synchronized(lock) {
        val id = "ls_" + UUID.randomUUID()
        session = id
        endingSession = false
        startCommand = JSONObject().put("action", "start_live").put("session_id", id).put("logical_broadcast_id", "lb_$id")
            .put("destinations", JSONArray(destinations.mapIndexed { i, url -> JSONObject().put("target_id", "dest-${i + 1}").put("url", url) }))
        queue(JSONObject(startCommand.toString()))
        id
    }

    /** Queues a stop of the session; [endSession] false keeps it for the device to resume. */
    fun stopLive(reason: String = "operator_stop", endSession: Boolean = true) = synchronized(lock) {
        endingSession = endSession
        queue(JSONObject().put("action", "stop_live").put("session_id", session).put("reason", reason))
    }

    /** Ends the session on the server's side, as when it is closed from the Admin page. */
    fun endSession() = synchronized(lock) {
        session = null
        commands.removeAll { it.optString("action") == "start_live" }
    }

    fun captureScreenshot() = synchronized(lock) { queue(JSONObject().put("action", "capture_screenshot")) }

    // A command of a kind replaces the queued one; each gets its own id.
    private fun queue(command: JSONObject) {
        commands.removeAll { it.optString("action") == command.optString("action") }
        commands += command.put("id", "cmd_" + UUID.randomUUID())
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

    /**
     * Orders the heartbeat (a new process id retires the old one; a sequence must rise), sends the
     * sections of a config revision the device has not applied with flags saying they are
     * required, and answers which camera is authoritative: the config's while a revision is
     * pushed, a switch by hand once the device reports one.
     */
    private fun heartbeat(device: Device, body: JSONObject): MockResponse {
        heartbeats += body
        stopRefusal(device, body)?.let { return it }
        val processId = body.optString("process_instance_id")
        val sequence = body.optLong("heartbeat_sequence")
        val status = when {
            processId in device.retiredProcessIds -> "retired_process"
            processId == device.processId && sequence == device.acceptedSequence && body.toString() != device.acceptedBody ->
                return error(409, "AUTOLIVE_HEARTBEAT_RETRY_PAYLOAD_MISMATCH", "Heartbeat khác nội dung đã nhận")
            processId == device.processId && sequence == device.acceptedSequence -> "duplicate"
            processId == device.processId && sequence < device.acceptedSequence -> "stale_sequence"
            else -> "accepted"
        }
        val data = JSONObject().put("control_mode", body.optString("control_mode"))
            .put("heartbeat_ordering", JSONObject().put("accepted", status == "accepted").put("status", status)
                .put("received_sequence", sequence).put("accepted_sequence", device.acceptedSequence))
        if (status != "accepted") return ok(data.put("ignored", true).put("publisher", publisher(device)))
        if (processId != device.processId) device.processId?.let(device.retiredProcessIds::add)
        device.processId = processId
        device.acceptedSequence = sequence
        device.acceptedBody = body.toString()
        data.getJSONObject("heartbeat_ordering").put("accepted_sequence", sequence)
        live(device, body, data)

        val current = config
        val revision = current.opt("config_revision")?.toString()
        val stale = revision != null && body.optString("applied_config_revision") != revision
        val sections = listOf("assignment", "capture", "commentary").filter(current::has)
        data.put("config_revision", revision).put("stale_revision", stale)
        if (current.has("live_allowed")) data.put("live_allowed", current.getBoolean("live_allowed"))
        if (stale) {
            data.put("update_required", JSONObject().apply { sections.forEach { put(it, true) } })
            if (sectionsInHeartbeat) data.put("config", JSONObject().apply { sections.forEach { put(it, current[it]) } })
            device.cameraFacing = current.optJSONObject("capture")?.optString("camera_facing") ?: device.cameraFacing
        }
        val reported = body.optString("camera_facing")
        if (!stale && (body.optBoolean("camera_changed_by_hand") || device.cameraFacing == null)) device.cameraFacing = reported
        return ok(data.put("camera_sync", JSONObject().put("status", "accepted").put("reported_facing", reported)
            .put("authoritative_facing", device.cameraFacing)))
    }

    // A final stop (live_state "stopped") the run refuses, or one naming a session the server does not hold.
    private fun stopRefusal(device: Device, body: JSONObject): MockResponse? {
        if (body.optString("live_state") != "stopped" || body.toString() == device.acceptedBody) return null
        val named = body.optString("session_id").ifBlank { null }
        val refusal = stopRefusals.poll()
        return when {
            refusal == "payload_mismatch" -> error(409, "AUTOLIVE_HEARTBEAT_RETRY_PAYLOAD_MISMATCH", "Heartbeat khác nội dung đã nhận")
            refusal != null -> ok(JSONObject().put("ignored", true).put("heartbeat_ordering", JSONObject().put("accepted", false)
                .put("status", refusal).put("received_sequence", body.optLong("heartbeat_sequence"))
                .put("accepted_sequence", device.acceptedSequence)))
            named == null || named == session -> null
            session == null -> error(409, "AUTOLIVE_SESSION_NOT_ACTIVE", "Phiên Live không còn hoạt động")
            else -> ok(JSONObject().put("ignored", true).put("authoritative_session_id", session))
        }
    }

    // A heartbeat naming the session with its streams took its start; a final stop takes the stop
    // (and ends the session unless it continues). The commands still open go with every answer.
    private fun live(device: Device, body: JSONObject, data: JSONObject) {
        if (body.optString("live_state") == "stopped") {
            confirmedStops += body
            commands.removeAll { it.optString("action") == "stop_live" }
            if (endingSession) session = null
        } else if (body.has("session_id") && (body.optJSONArray("streams")?.length() ?: 0) > 0) {
            commands.removeAll { it.optString("action") == "start_live" && it.optString("session_id") == body.optString("session_id") }
        }
        data.put("commands", JSONArray(commands)).put("publisher", publisher(device))
    }

    // What the device's last heartbeat taken says of its publisher.
    private fun publisher(device: Device): JSONObject {
        val body = JSONObject(device.acceptedBody ?: "{}")
        val active = body.has("session_id") && body.optString("live_state") != "stopped"
        return JSONObject().put("active", active).put("state", if (active) "live" else "idle")
    }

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
