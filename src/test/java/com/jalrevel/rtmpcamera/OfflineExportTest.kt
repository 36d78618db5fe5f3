/*
 * Tests listing, exporting and importing offline recordings. Shadow codecs stand in for video
 * work: the decoder fills each frame with its sample's first byte and the encoder copies frames
 * through, so the exported file can be read back frame by frame. AdminServer supplies match
 * schedules, the HTTPS board server serves the scoreboard page, and ShadowPageWebView captures the
 * board state scripts run during export. The second test calls the window, clip planning, coverage
 * and board state functions directly with small worked numbers.
 */
package com.jalrevel.rtmpcamera

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.jalrevel.rtmpcamera.stubs.AdminServer
import com.jalrevel.rtmpcamera.stubs.AndroidKeyStoreStandIn
import com.jalrevel.rtmpcamera.stubs.ShadowPageWebView
import com.jalrevel.rtmpcamera.stubs.StandInTls
import com.jalrevel.rtmpcamera.stubs.ShadowVideoExtractor
import java.io.File
import java.net.InetAddress
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVideoExtractor::class])
class OfflineExportTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var server: AdminServer
    // The live replay page's server: port 443 of the address stubs/hosts gives scoreboard.example.
    private val board = MockWebServer()

    @Before fun start() {
        AndroidKeyStoreStandIn.install()
        server = AdminServer()
        // The board server is served over TLS with a certificate for scoreboard.example; false
        // means it does not act as a tunnelling proxy.
        board.useHttps(StandInTls.serverCertificates("scoreboard.example").sslSocketFactory(), false)
        // Only one response is queued, so the scoreboard page is served a single time.
        board.enqueue(MockResponse().setBody("<html>scoreboard</html>"))
        board.start(InetAddress.getByName("scoreboard.example"), 443)
    }

    @After fun stop() {
        server.close()
        board.shutdown()
    }

    /**
     * Allows up to 60 s of wall time, advancing the looper 50 ms after each 2 ms sleep while
     * export work runs.
     */
    private fun until(done: () -> Boolean) = runMainLooperUntil(60_000, 50, sleepMs = 2, done = done)

    /**
     * Walks the view tree depth-first, with each parent listed before its children.
     */
    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    private fun Activity.texts() = views(window.decorView).filterIsInstance<TextView>().map { it.text.toString() }
    /**
     * Picks the button with this label at the given position among buttons with the same label; it
     * throws if there are fewer.
     */
    private fun Activity.button(label: String, index: Int = 0) =
        views(window.decorView).filterIsInstance<Button>().filter { it.text == label }[index]

    private fun match(id: String, startedAt: Long, finishedAt: Long, timeline: JSONArray = JSONArray()) = JSONObject()
        .put("id", id).put("team_one", "Minh / Khoa").put("team_two", "Long / Vũ").put("round_label", "Bán kết")
        .put("started_at", startedAt).put("finished_at", finishedAt).put("timeline", timeline)

    /**
     * A referee state at a time, with score, completed sets, serving side B and server 2.
     */
    private fun state(at: Long, a: Int, b: Int, completed: JSONArray = JSONArray()) = JSONObject()
        .put("at", at).put("score", JSONObject().put("a", a).put("b", b)).put("completed", completed).put("serving", "B").put("server", 2)

    @Test
    fun listsRecordingsAndExportsACoveredMatchWithItsScoreboard() {
        // Paired with the Admin stand-in; a session recorded for tournament 7, court 12 an hour ago:
        // two one-minute 32×18 segments at 2 frames a second, whose frames decode to their index.
        server.devices += AdminServer.Device(JSONObject(), "dt_export")
        DeviceCredentialStore(app).save(server.origin, "dt_export")
        val t0 = System.currentTimeMillis() - 3_600_000
        // One 32×18 frame in a 4:2:0 layout: 576 luma bytes plus 288 chroma bytes, 864 in all.
        val frameBytes = 32 * 18 * 3 / 2
        // For each input sample, the decoder writes a whole frame filled with the sample's first
        // byte, read without moving the buffer's position.
        ShadowMediaCodec.addDecoder("video/avc", ShadowMediaCodec.CodecConfig(16, frameBytes) { input, output ->
            if (input.hasRemaining()) output.put(ByteArray(frameBytes) { input.get(input.position()) })
        })
        // The encoder copies each frame unchanged, so the output file is the frames back to back.
        ShadowMediaCodec.addEncoder("video/avc", ShadowMediaCodec.CodecConfig(frameBytes, frameBytes) { input, output -> output.put(input) })
        val store = OfflineRecordingStore(app)
        // A var because appendSegment returns the updated session, which replaces the old one.
        var session = store.createSession(OfflineAssignment(7, 12), 32, 18, t0)
        for (i in 0..1) {
            val segment = OfflineSegment("part$i.mp4", t0 + i * 60_000, 60_000)
            // Gives each segment file bytes on disk so the listing has a size to show.
            session.file(segment).writeBytes(ByteArray(2_000))
            val format = MediaFormat.createVideoFormat("video/avc", 32, 18).apply { setInteger(MediaFormat.KEY_FRAME_RATE, 2) }
            // 120 samples make one minute at 2 frames a second. The first byte runs 0..119 in
            // segment 0 and 120..239 in segment 1, taken as bytes.
            ShadowVideoExtractor.addVideo(session.file(segment).path, format, List(120) { byteArrayOf((i * 120 + it).toByte()) })
            session = store.appendSegment(session, segment)
        }
        val sets = JSONArray().put(JSONObject().put("a", 11).put("b", 9))
        // m1 runs from 40.25 s to 80.25 s into the recording, with states at 50 s and 70 s; m2
        // starts two hours in, outside the recording.
        server.schedules[7L to 12L] = AdminServer.Schedule("Giải Mùa Hè", "Sân 12", JSONArray()
            .put(match("m1", t0 + 40_250, t0 + 80_250, JSONArray().put(state(t0 + 50_000, 1, 0)).put(state(t0 + 70_000, 2, 1, sets))))
            .put(match("m2", t0 + 7_200_000, t0 + 7_800_000)))

        val screen = Robolectric.buildActivity(OfflineExportActivity::class.java).setup().get()
        // The listing row shows 0:02:00 for the two one-minute segments, then the size in MB and
        // the tournament and court.
        assertTrue(screen.texts().toString(), screen.texts().any { it.contains(" • 0:02:00 • ") && it.endsWith("MB\nGiải 7 • Sân 12") })
        screen.button("XEM TRẬN ĐẤU").performClick()
        until { "Đã tải 2 trận" in screen.texts() }
        assertTrue("Minh / Khoa vs Long / Vũ\nBán kết • Bản ghi có 100% trận" in screen.texts())
        assertTrue("Minh / Khoa vs Long / Vũ\nBán kết • Ngoài thời gian ghi" in screen.texts())
        // m2 lies outside the recording, so its export button, the second one, is disabled.
        assertFalse(screen.button("XUẤT VIDEO TRẬN", 1).isEnabled)

        // Scripts are cleared first, so only the board updates made during export are counted.
        ShadowPageWebView.scripts.clear()
        screen.button("XUẤT VIDEO TRẬN").performClick()
        until { screen.texts().any { it.startsWith("Đã xuất") || it.startsWith("Xuất video lỗi") } }
        val output = File(app.getExternalFilesDir("Movies"), "exports/AutoLive-${session.id}-tran-m1.mp4")
        assertTrue(screen.texts().toString(), output.exists())
        // The window 20.25 s..95.25 s takes frames 41..119 of the first segment and 0..70 of the
        // second, encoded as they came out of the overlay.
        val frames = output.readBytes().toList().chunked(frameBytes)
        assertEquals(150, frames.size)
        assertEquals(listOf<Byte>(41, 119, 120), listOf(frames[0][0], frames[78][0], frames[79][0]))
        // The scoreboard follows the referee: before the start, 1–0 in play, then the final sets.
        val states = ShadowPageWebView.scripts.map { JSONObject(it.substringAfter("(").substringBeforeLast(")")) }
        assertTrue(states.size >= 75)
        assertEquals("scheduled", states.first().getJSONObject("match").getString("status"))
        assertTrue(states.any { it.getJSONObject("match").getString("sets") == "[{\"a\":1,\"b\":0}]" })
        assertEquals("finished", states.last().getJSONObject("match").getString("status"))
        assertEquals("[{\"a\":11,\"b\":9},{\"a\":2,\"b\":1}]", states.last().getJSONObject("match").getString("sets"))

        // An imported video takes its tournament and court from an overlay link.
        val video = Uri.parse("content://media/external/video/media/42")
        // The picked video gives a duration of 90 s and a recording date through the metadata
        // shadow.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, video), MediaMetadataRetriever.METADATA_KEY_DURATION, "90000")
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, video), MediaMetadataRetriever.METADATA_KEY_DATE, "20250601T080000.000Z")
        screen.button("NHẬP VIDEO TỪ MÁY").performClick()
        val picker = shadowOf(screen).nextStartedActivityForResult
        // The picker's result returns the video's URI, and the import creates a session once the
        // looper has run.
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(video))
        until { store.list().any { it.imported } }
        screen.button("GÁN LINK OVERLAY").performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText("https://overlay.example/autolive/12?tournament=7")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val imported = store.list().single { it.imported }
        assertEquals(OfflineAssignment(7, 12), imported.assignment)
        // The imported segment is named after the URI's last path segment, starts at the metadata
        // date in epoch milliseconds, lasts 90,000 ms, and keeps the URI as its source.
        assertEquals(listOf(OfflineSegment("42", 1_748_764_800_000, 90_000, video.toString())), imported.segments)

        // Deleting the recording removes its folder.
        screen.button("XÓA").performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(session.directory.exists())
        // Only the imported session remains after the delete.
        assertEquals(listOf(imported.id), store.list().map { it.id })
    }

    @Test
    fun windowPlanAndBoardStateFollowTheRecordAndTheReferee() {
        // Window: the earlier of the start and first event minus 45 s, to the later of finish and
        // last event, padded 20 s before and 15 s after; no window without an end.
        val timed = OfflineMatch.fromJson(match("m", 100_000, 200_000).put("first_event_at", 130_000).put("last_event_at", 190_000))
        // Start is min(100,000, 130,000 − 45,000) = 85,000, less 20,000 of padding, giving 65,000.
        // End is max(200,000, 190,000) + 15,000 = 215,000.
        assertEquals(65_000L..215_000L, timed.exportWindow())
        // A finished_at of 0 leaves no end, so there is no window.
        assertNull(OfflineMatch.fromJson(match("m", 100_000, 0)).exportWindow())

        // Plan: segments moved by the clock offset, cut to the window, slivers under 0.5 s dropped.
        val a = OfflineSegment("a.mp4", 10_000, 3_000)
        val b = OfflineSegment("b.mp4", 13_000, 3_000)
        val empty = OfflineSegment("c.mp4", 16_000, 0)
        // With a 1,000 ms offset, a covers 11,000..14,000 and b covers 14,000..17,000. Cut to
        // 12,000..15,000, a gives 1 s to 3 s and b gives 0 to 1 s, in microseconds. The empty
        // segment is dropped, and parts follow start order whatever the input order.
        assertEquals(
            listOf(OfflineClipPart(a, 1_000_000, 3_000_000), OfflineClipPart(b, 0, 1_000_000)),
            OfflineClipPlanner.plan(12_000L..15_000L, listOf(b, empty, a), clockOffsetMs = 1_000),
        )
        // Without an offset, a overlaps the window for only 300 ms, under the 0.5 s minimum, and
        // is dropped; b gives its first 2 s.
        assertEquals(listOf(OfflineClipPart(b, 0, 2_000_000)), OfflineClipPlanner.plan(12_700L..15_000L, listOf(a, b)))
        // With the offset, 12,000..17,000 is covered: 5,000 of the window's 8,000 ms, or 0.625.
        assertEquals(0.625, OfflineClipPlanner.coverage(12_000L..20_000L, listOf(a, b), clockOffsetMs = 1_000), 1e-9)
        assertEquals(0.0, OfflineClipPlanner.coverage(30_000L..40_000L, listOf(a, b)), 0.0)

        // Board state at a time: the latest state at or before it, and the status of that moment.
        val sets = JSONArray().put(JSONObject().put("a", 11).put("b", 9))
        // States are listed out of time order, so stateAt must choose by time and not by position
        // in the list.
        val m = OfflineMatch.fromJson(match("m", 40_000, 80_000, JSONArray().put(state(70_000, 2, 1, sets)).put(state(50_000, 1, 0))))
        assertNull(m.stateAt(49_999))
        assertEquals(1, m.stateAt(69_999)!!.score.a)
        // The status is scheduled before the start, playing through 79,999, and finished at
        // exactly the finish time of 80,000.
        assertEquals(listOf("scheduled", "playing", "playing", "finished"), listOf(30_000L, 45_000L, 79_999L, 80_000L).map {
            AutoLiveBoardRenderer.statusAt(m, m.stateAt(it), it)
        })
        // The court label is empty, so the right footer is just the court word and the finished
        // status.
        val board = AutoLiveBoardRenderer.boardState("Giải Mùa Hè", "", m, m.stateAt(80_000), "finished", 0)
        // The completed set comes first, followed by the final state's score as the last set.
        assertEquals("[{\"a\":11,\"b\":9},{\"a\":2,\"b\":1}]", board.getJSONArray("sets").toString())
        assertEquals("Sân · ĐÃ KẾT THÚC", board.getString("footerRight"))
        assertEquals("Minh / Khoa", board.getString("teamOne"))
        assertEquals("B", board.getString("serving"))
        assertEquals(2, board.getInt("server"))
        assertEquals("Bán kết", board.getString("footerLeft"))
    }
}
