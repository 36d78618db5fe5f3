/*
 * Tests the manual live button end to end. Two RtmpListener instances act as stream destinations,
 * AdminServer records heartbeats and echoes their control mode, and ShadowAudioRecord supplies
 * microphone noise. The first test pairs, streams to both enabled URLs, drops one connection and
 * checks that only that output reconnects, then stops with a second press. The other tests check
 * the refusals when the URL is invalid or the device is unpaired, and that an overlay URL becomes
 * a camera filter while an unreachable overlay is retried with growing delays.
 */
package com.jalrevel.rtmpcamera

import android.view.View
import android.widget.TextView
import com.jalrevel.rtmpcamera.stubs.AdminServer
import com.jalrevel.rtmpcamera.stubs.AndroidKeyStoreStandIn
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlin.random.Random
import okhttp3.mockwebserver.MockResponse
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class ManualLiveTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("stream_settings", 0)
    private lateinit var server: AdminServer
    private var screen: ActivityController<MainActivity>? = null
    /**
     * Appended from the server's request handling while the test thread reads it, which a
     * copy-on-write list allows.
     */
    private val heartbeats = CopyOnWriteArrayList<JSONObject>()

    @Before fun start() {
        AndroidKeyStoreStandIn.install()
        server = AdminServer()
        // Each heartbeat body is kept, and the reply echoes its control_mode and marks the
        // heartbeat ordering as accepted.
        server.onControl("heartbeat") { _, body ->
            heartbeats += body
            AdminServer.ok(JSONObject().put("control_mode", body.optString("control_mode"))
                .put("heartbeat_ordering", JSONObject().put("accepted", true)))
        }
        // The migration flag is stored before any activity reads these preferences.
        prefs.edit().putBoolean("manual_only_privacy_migrated_v1", true).commit()
    }

    @After fun stop() {
        screen?.pause()?.stop()?.destroy()
        ShadowAudioRecord.clearSource()
        server.close()
    }

    /** Pairs through the API as the pairing screen does. */
    private fun pair() {
        // Pairs the same way as DevicePairingTest does but does not check the scan reply; only the
        // saved token is asserted.
        val api = AutoliveDeviceApi(app)
        val token = JSONObject(server.pairingQr()).getString("token")
        api.pairing(server.origin, JSONObject().put("action", "scan").put("token", token).put("device", api.deviceInfo()))
        assertTrue(DeviceCredentialStore(app).save(server.origin, server.approve().token))
    }

    private fun open(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().also { screen = it }.get()

    /**
     * Allows 20 s of wall time, advancing the looper 100 ms after each 20 ms sleep.
     */
    private fun until(done: () -> Boolean) = runMainLooperUntil(20_000, 100, sleepMs = 20, done = done)

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainActivity.press() = findViewById<View>(R.id.streamButton).performClick()

    @Test
    fun streamsToEachEnabledUrlRecoversOneOutputAndStopsOnSecondPress() {
        pair()
        // use closes both listeners when the block ends, even if an assertion fails.
        RtmpListener().use { first ->
            RtmpListener().use { second ->
                prefs.edit().putString("rtmp_url", first.url).putString("rtmp_url_2", second.url)
                    .putBoolean("stream_2_enabled", true).commit()
                // The run is the microphone: quiet noise, 44.1 kHz stereo in real time.
                val fedFrames = AtomicLong()
                ShadowAudioRecord.setSourceProvider {
                    object : ShadowAudioRecord.AudioRecordSource {
                        override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                            // Each short is noise in -200..199; size shorts make size / 2 stereo
                            // frames.
                            for (i in 0 until size) data[offset + i] = Random.nextInt(-200, 200).toShort()
                            fedFrames.addAndGet(size / 2L)
                            Thread.sleep(size / 2 * 1_000L / 44_100)
                            return size
                        }
                    }
                }
                val activity = open()
                // Opening the screen alone does not read the microphone.
                assertEquals(0L, fedFrames.get())
                activity.press()
                // split giving three parts means the live phrase occurs twice in the status, and
                // the second listener must have received audible audio.
                until { activity.text(R.id.statusText).split("đang phát").size == 3 && second.audible.get() }
                assertTrue(activity.text(R.id.commentaryStatusText).startsWith("Mic điện thoại"))
                // Exactly one heartbeat was sent, and it reported manual control.
                assertEquals("manual", heartbeats.single().getString("control_mode"))
                // The upload stats show the first destination's bitrate, for example "Đích 1 ▲
                // 1500 kbps".
                assertTrue(Regex("Đích 1 ▲ \\d+ kbps").containsMatchIn(activity.text(R.id.uploadStatsText)))
                assertTrue(ManualLiveIntentStore.isRequested(app))

                // The first server drops its side; that output comes back, the other stays up.
                first.connections.single().close()
                // The first listener sees a second connection and both outputs are live again,
                // while the second listener still has its single connection.
                until { first.connections.size == 2 && activity.text(R.id.statusText).split("đang phát").size == 3 }
                assertEquals(1, second.connections.size)

                activity.press()
                // The second press returns the button to its start label at once and clears the
                // stored live request.
                assertEquals("BẮT ĐẦU LIVE", activity.text(R.id.streamButton))
                assertFalse(ManualLiveIntentStore.isRequested(app))
                // The microphone is closed: nothing reads it any more.
                val fedAtStop = fedFrames.get()
                Thread.sleep(100)
                assertEquals(fedAtStop, fedFrames.get())
                // The first listener sees both of its connections end, and the second its one.
                until { first.ended.get() == 2 && second.ended.get() == 1 }
            }
        }
    }

    @Test
    fun refusesWithoutAValidUrlOrAPairing() {
        // An https URL is not accepted as a stream destination.
        prefs.edit().putString("rtmp_url", "https://example.com/live").commit()
        val activity = open()
        activity.press()
        assertTrue(activity.text(R.id.statusText).contains("Chưa có URL RTMP/SRT hợp lệ"))
        RtmpListener().use { listener ->
            activity.findViewById<TextView>(R.id.urlInput).text = listener.url
            activity.press()
            assertTrue(activity.text(R.id.statusText).contains("Bắt buộc ghép"))
            assertTrue(heartbeats.isEmpty() && listener.connections.isEmpty())
        }
    }

    @Test
    fun overlayBecomesAFilterAndAnUnreachableOneRetriesWithGrowingDelays() {
        // The server answers the overlay path with a small page.
        server.route("/overlay/autolive/12") { MockResponse().setBody("<html>scoreboard</html>") }
        prefs.edit().putString("overlay_url", "${server.origin}/overlay/autolive/12").commit()
        val activity = open()
        // The loaded overlay becomes the camera's only filter, and the front camera's flip adds a
        // second.
        until { activity.camera.filterCount == 1 }
        activity.findViewById<View>(R.id.switchCameraButton).performClick()
        // The front camera's flip joins the overlay.
        until { activity.camera.filterCount == 2 }

        // Port 1 on the admin host is used as an overlay address that cannot be reached.
        activity.findViewById<TextView>(R.id.overlayUrlInput).text = "https://${AdminServer.HOST}:1/overlay"
        activity.findViewById<View>(R.id.overlayToggleButton).performClick()
        activity.findViewById<View>(R.id.overlayToggleButton).performClick()
        // After the third failed load the status announces a retry in 4 s, and only the camera
        // flip filter remains.
        until { activity.overlayLoad.snapshot().failureCount == 3 }
        assertTrue(activity.text(R.id.statusText).contains("thử lại sau 4 giây"))
        assertEquals(1, activity.camera.filterCount)
    }
}
