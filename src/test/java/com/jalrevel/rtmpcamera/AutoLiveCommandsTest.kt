/*
 * End-to-end tests of live commands sent by the AdminServer to a paired device, with an
 * RtmpListener receiving the stream. The tests cover a server-started live with a screenshot and a
 * confirmed stop, stops refused and then accepted, and restarts reconciled with the server's
 * session. They also load a timeline stored without frame counters. `start` enables auto mode,
 * pairs through AutoliveDeviceApi and saves the approved token before any activity opens. Each
 * test then drives the server and polls with `until` until the server's records (heartbeats,
 * confirmed stops, screenshots) and the listener's counters reach the expected state. `stop`
 * destroys the activity, then closes the listener and the server.
 */
package com.jalrevel.rtmpcamera

import android.widget.TextView
import com.jalrevel.rtmpcamera.stubs.AdminServer
import com.jalrevel.rtmpcamera.stubs.AndroidKeyStoreStandIn
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class AutoLiveCommandsTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Built on first use; in `start` that use comes after `AndroidKeyStoreStandIn.install()`.
     */
    private val credentials by lazy { DeviceCredentialStore(app) }
    private lateinit var server: AdminServer
    private lateinit var listener: RtmpListener
    /**
     * Set by `open`; it stays null in tests that open no activity, so `stop` only tears down a
     * screen that exists.
     */
    private var screen: ActivityController<MainActivity>? = null

    @Before fun start() {
        AndroidKeyStoreStandIn.install()
        server = AdminServer()
        // The server answers with config revision 1 and live_allowed set.
        server.config = JSONObject().put("config_revision", 1).put("live_allowed", true)
        listener = RtmpListener("court3")
        // `commit` writes synchronously, so auto mode is already on when MainActivity is created.
        app.getSharedPreferences("stream_settings", 0).edit().putBoolean("auto_mode_enabled", true).commit()
        val api = AutoliveDeviceApi(app)
        // Pairs the way a scan does: the QR JSON's token goes out with the device info, the server
        // approves, and saving the issued token must succeed.
        val token = JSONObject(server.pairingQr()).getString("token")
        api.pairing(server.origin, JSONObject().put("action", "scan").put("token", token).put("device", api.deviceInfo()))
        assertTrue(credentials.save(server.origin, server.approve().token))
    }

    @After fun stop() {
        screen?.pause()?.stop()?.destroy()
        listener.close()
        server.close()
    }

    private fun open(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().also { screen = it }.get()

    /**
     * Polls the main looper for up to 30 s in 200 ms steps.
     */
    private fun until(done: () -> Boolean) = runMainLooperUntil(30_000, 200, done = done)

    private fun MainActivity.status() = findViewById<TextView>(R.id.statusText).text.toString()

    /**
     * Counts as streaming only when the status shows both the live marker and the first
     * destination's sending text.
     */
    private fun MainActivity.streaming() = status().contains("● LIVE") && status().contains("Đích 1: đang phát")

    private val stopHeartbeats get() = server.heartbeats.filter { it.optString("live_state") == "stopped" }

    /** Media time the server last heard for the first destination. */
    private fun mediaMs() = server.heartbeats.lastOrNull { it.optJSONArray("streams")?.length() == 1 }
        ?.getJSONArray("streams")?.getJSONObject(0)?.getLong("media_elapsed_ms") ?: 0L

    /**
     * After a finished stop, neither the credential store nor the timeline store may still hold a
     * pending stop.
     */
    private fun nothingPending(session: String) {
        assertNull(credentials.pendingLiveStop())
        assertNull(AndroidPublisherMediaTimelineStore(app).loadPendingStop(session))
    }

    @Test
    fun serverStartsLiveTakesAScreenshotAndStopsWithAConfirmedFinalHeartbeat() {
        val activity = open()
        val session = server.startLive(listener.url)
        // Waits for the activity's status and for bytes at the listener, so the stream has really
        // reached the RTMP side.
        until { activity.streaming() && listener.bytes.get() > 0 }
        assertEquals(session, credentials.activeLiveSession())
        until { mediaMs() > 0 }
        server.captureScreenshot()
        until { server.screenshots.isNotEmpty() }

        server.stopLive()
        // The stop counts only once the server confirmed it and the listener saw the stream end
        // exactly once.
        until { server.confirmedStops.isNotEmpty() && listener.ended.get() == 1 }
        val stop = server.confirmedStops.single()
        assertEquals(session, stop.getString("session_id"))
        assertEquals("dest-1", stop.getJSONArray("streams").getJSONObject(0).getString("target_id"))
        nothingPending(session)
        // Not continued: the target's timeline is closed.
        assertNull(AndroidPublisherMediaTimelineStore(app).load("dest-1"))
        assertTrue(activity.status().contains("Admin đã xác nhận dừng Live"))
        // One connection means the live ran without a reconnect.
        assertEquals(1, listener.connections.size)
    }

    @Test
    fun refusedStopsAreRefrozenAndARestartSafeStopGoesLiveAgainInTheSameBroadcast() {
        val activity = open()
        val session = server.startLive(listener.url)
        until { activity.streaming() && mediaMs() > 0 }
        // The next two stop heartbeats are refused with these codes; `endSession = false` leaves
        // the session open on the server.
        server.stopRefusals += listOf("stale_sequence", "payload_mismatch")
        server.stopLive("config_changed", endSession = false)
        until { server.confirmedStops.isNotEmpty() }
        // Each refusal brought the same stop again under a fresh, higher sequence.
        val sequences = stopHeartbeats.map { it.getLong("heartbeat_sequence") }
        // Three stopped heartbeats: two refused and one confirmed, each pair strictly increasing
        // in sequence.
        assertEquals(3, sequences.size)
        assertTrue(sequences.toString(), sequences.zipWithNext().all { (a, b) -> b > a })
        // The media time in the confirmed stop is the floor for the timeline after the restart.
        val stoppedAt = stopHeartbeats.last().getJSONArray("streams").getJSONObject(0).getLong("media_elapsed_ms")

        // The server still holds the session: the device asks and goes live in it again, its
        // media time going on from where the stop left it.
        until { listener.connections.size == 2 && activity.streaming() }
        assertEquals(session, credentials.activeLiveSession())
        nothingPending(session)
        val target = AndroidPublisherMediaTimelineStore(app).load("dest-1")!!
        // The target's logical broadcast id is "lb_" plus the session id, which keeps the relive
        // in the same broadcast.
        assertEquals("lb_$session", target.logicalBroadcastId)
        // The new epoch starts at or after the stopped media time, so media time never goes back.
        assertTrue(target.epochBaseMediaMs >= stoppedAt)
    }

    @Test
    fun aTimelineStoredBeforeFrameCountersStillLoads() {
        // A timeline record without frame counter fields, written straight into the store's
        // preferences under "dest-1".
        val stored = JSONObject().put("credential_scope", "scope").put("process_instance_id", "process")
            .put("publisher_epoch_id", "epoch").put("reconnect_epoch", 2).put("epoch_base_media_ms", 60_000L)
            .put("last_media_elapsed_ms", 75_000L).put("updated_at_epoch_ms", 1_000L)
            .put("logical_broadcast_id", "lb_1")
        app.getSharedPreferences("publisher_media_timeline_v1", 0).edit().putString("dest-1", stored.toString()).commit()
        val target = AndroidPublisherMediaTimelineStore(app).load("dest-1")
        assertEquals(75_000L, target?.lastMediaElapsedMs)
        // The missing frame counter loads as 0 while the stored fields keep their values.
        assertEquals(0L, target?.lastRawVideoFrames)
        assertEquals("lb_1", target?.logicalBroadcastId)
    }

    @Test
    fun aRestartDuringLiveReconcilesWithTheServer() {
        // The session is started before any activity exists, so the first launch finds a live
        // already running.
        val session = server.startLive(listener.url)
        val first = open()
        until { first.streaming() }
        screen!!.pause().stop().destroy()
        // Destroying the activity does not open a new connection.
        assertEquals(1, listener.connections.size)

        // Started again: the server still runs the session, so it goes on.
        val again = open()
        until { listener.connections.size == 2 && again.streaming() }
        assertEquals(session, credentials.activeLiveSession())
        screen!!.pause().stop().destroy()

        // Started again after the server ended the session: the stale local one is released.
        server.endSession()
        val last = open()
        until { last.status().contains("Phiên Live trước đã kết thúc trên Admin") }
        assertNull(credentials.activeLiveSession())
        assertEquals(2, listener.connections.size)
    }
}
