/*
 * End-to-end tests of auto mode against the AdminServer, pairing as the pairing screen does. The
 * first test goes from a boot broadcast to a MainActivity launched by BootCompletedReceiver, then
 * through crash report upload, applying and acknowledging a server config, a hand camera switch
 * reported through a realtime wake and revocation. The second test starts from a server that
 * already accepted sequence 40 and leaves sections out of heartbeats. It checks that ordering
 * rises past 40 and that the config is fetched separately. Each test configures the server, opens
 * the activity and polls with `until` while network calls run on their own threads.
 */
package com.jalrevel.rtmpcamera

import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.TextView
import com.jalrevel.rtmpcamera.stubs.AdminServer
import com.jalrevel.rtmpcamera.stubs.AndroidKeyStoreStandIn
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class AutoModeTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: AdminServer
    private var screen: ActivityController<MainActivity>? = null

    @Before fun start() {
        AndroidKeyStoreStandIn.install()
        server = AdminServer()
        app.getSharedPreferences("stream_settings", 0).edit().putBoolean("auto_mode_enabled", true).commit()
    }

    @After fun stop() {
        screen?.pause()?.stop()?.destroy()
        server.close()
    }

    /** Runs the main looper (and its clock) until [done], while network calls run on their threads. */
    private fun until(stepMs: Long = 100, done: () -> Boolean) = runMainLooperUntil(20_000, stepMs, done = done)

    /** Pairs as the pairing screen does, keeping the realtime descriptor handed out with the token. */
    private fun pair(): AdminServer.Device {
        val api = AutoliveDeviceApi(app)
        val token = JSONObject(server.pairingQr()).getString("token")
        api.pairing(server.origin, JSONObject().put("action", "scan").put("token", token).put("device", api.deviceInfo()))
        val device = server.approve()
        // The descriptor is null unless realtime was enabled on the server before pairing; when
        // present, it is saved in canonical form.
        val descriptor = AutoliveRealtimeDescriptor.parse(server.realtime)?.canonicalJson()
        assertTrue(DeviceCredentialStore(app).save(server.origin, device.token, descriptor))
        return device
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private val sequences get() = server.heartbeats.map { it.getLong("heartbeat_sequence") }

    /**
     * Revision `revision` with live allowed, a named tournament and court with a live URL, and the
     * front camera.
     */
    private fun config(revision: Int) = JSONObject().put("config_revision", revision).put("live_allowed", true)
        .put("assignment", JSONObject()
            .put("tournament", JSONObject().put("id", 7).put("name", "Mùa Xuân"))
            .put("court", JSONObject().put("id", 3).put("name", "Trung tâm"))
            .put("live_url", "https://live.rallyboard.example/court/3"))
        .put("capture", JSONObject().put("camera_facing", "front"))

    @Test
    fun afterBootHeartbeatsFollowConfigAndWakesAndReportTheLastCrash() {
        // Realtime is enabled before pairing so that the saved descriptor lets the device open a
        // socket.
        server.enableRealtime()
        val device = pair()
        server.config = config(13)
        // The previous process left the report of its last crash where the recorder keeps it.
        val report = crashReportText(IllegalStateException("socket closed"), "RtmpSender", BuildConfig.VERSION_NAME, false, 0)
        // Writes the report where `UncaughtCrashRecorder.pendingReport` reads it, as a previous
        // process would have left it.
        File(app.filesDir, "autolive-last-crash.txt").writeText(report)
        assertEquals(report, UncaughtCrashRecorder.pendingReport(app))

        // The boot receiver must start an activity whose intent marks the boot start; the activity
        // is built from that very intent.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(app).nextStartedActivity
        assertTrue(started.getBooleanExtra(BootCompletedReceiver.EXTRA_STARTED_AFTER_BOOT, false))
        val activity = Robolectric.buildActivity(MainActivity::class.java, started).setup().also { screen = it }.get()

        // The pending report clears only once it is sent, and the server holds exactly that one
        // report.
        until { UncaughtCrashRecorder.pendingReport(app) == null }
        assertEquals(report, server.crashReports.single())

        // The first answer brings revision 13; applied, it is acknowledged at once.
        until { server.heartbeats.size >= 2 }
        // The second heartbeat, after the answer that brought revision 13, reports the revision
        // applied and the front camera.
        assertEquals("13", server.heartbeats[1].getString("applied_config_revision"))
        assertEquals("front", server.heartbeats[1].getString("camera_facing"))
        assertTrue(activity.camera.isFrontCamera)
        assertTrue(activity.text(R.id.statusText).contains("Cấu hình Admin: 13 • được phép Live"))
        assertEquals("Giải Mùa Xuân • Sân Trung tâm", activity.text(R.id.assignmentInfoText))
        activity.findViewById<View>(R.id.copyLiveLinkButton).performClick()
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0)
        assertEquals("https://live.rallyboard.example/court/3", clip.text.toString())

        // A switch by hand goes out with the heartbeat a wake brings, well before the 30 s fallback.
        until { server.realtimeSockets.isNotEmpty() }
        activity.findViewById<View>(R.id.switchCameraButton).performClick()
        // `until` advances the uptime clock, so the elapsed uptime measures how long the wake took
        // to produce a heartbeat.
        val wokenAt = SystemClock.uptimeMillis()
        server.wake(listOf("commands_changed"))
        until { server.heartbeats.any { it.getBoolean("camera_changed_by_hand") } }
        assertTrue(SystemClock.uptimeMillis() - wokenAt < 10_000)

        // The server took the switch: the next heartbeat has nothing more to report.
        val reported = server.heartbeats.size
        // Idles 30 s of looper time so the fallback heartbeat fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        until { server.heartbeats.size > reported }
        assertFalse(server.heartbeats.last().getBoolean("camera_changed_by_hand"))
        assertFalse(activity.camera.isFrontCamera)
        // All heartbeats come from one process, with strictly rising sequences.
        assertEquals(1, server.heartbeats.map { it.getString("process_instance_id") }.toSet().size)
        assertTrue(sequences.toString(), sequences.zipWithNext().all { (a, b) -> b > a })

        // Revocation plus a wake must clear the stored pairing, and the status must then show the
        // unpaired text.
        server.revoke(device)
        server.wake(listOf("device_revoked"))
        until { !DeviceCredentialStore(app).isPaired() }
        until { activity.text(R.id.statusText).contains("Chưa ghép thiết bị") }
    }

    @Test
    fun staleOrderingIsRaisedAndMissingSectionsAreFetched() {
        val device = pair()
        // The server already took sequence 40 from this process and names sections without sending them.
        device.processId = AutoliveHeartbeatOrdering.currentProcessInstanceId()
        // The server records this process as having reached sequence 40.
        device.acceptedSequence = 40
        // Heartbeat answers name sections without their content, so the device has to fetch the
        // config.
        server.sectionsInHeartbeat = false
        server.config = config(5)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().also { screen = it }.get()
        // Small clock steps, so the config fetch answers well before the 30 s fallback heartbeat.
        until(stepMs = 10) { server.heartbeats.size == 3 }
        // Sequence 1 is rejected as stale; the device jumps to 41 and goes on with 42.
        assertEquals(listOf(1L, 41L, 42L), sequences)
        assertEquals("5", server.heartbeats[2].getString("applied_config_revision"))
        assertEquals("Giải Mùa Xuân • Sân Trung tâm", activity.text(R.id.assignmentInfoText))
    }
}
