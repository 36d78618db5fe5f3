/*
 * Drives MainActivity in offline recording mode under Robolectric and checks what
 * OfflineRecordingStore keeps on disk. offlineScreen must fake free storage with ShadowStatFs and
 * write the stream_settings preferences before it builds the activity, and it keeps the controller
 * in screen so that each test tears the activity down afterwards. The live button starts and stops
 * recording, and advancing the main looper's clock takes the place of recording time. Pruning is
 * tested on the store alone, with session times passed in as nowMs.
 */
package com.jalrevel.rtmpcamera

import android.os.Looper
import android.view.View
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
class OfflineRecordingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = OfflineRecordingStore(app)

    private var screen: ActivityController<MainActivity>? = null

    // The camera owner is process-wide: each test gives it back.
    @After
    fun closeScreen() {
        screen?.pause()?.stop()?.destroy()
    }

    private fun offlineScreen(freeGb: Int): MainActivity {
        // With Robolectric's 4,096-byte StatFs blocks, 262,144 blocks are 1 GiB, so the root
        // reports 4 GiB in all and freeGb GiB both free and available.
        ShadowStatFs.registerStats("/", 4 * 262_144, freeGb * 262_144, freeGb * 262_144)
        // The overlay link carries court 12 and tournament 7, and the test expects the session
        // metadata and the assignment line to echo both.
        app.getSharedPreferences("stream_settings", 0).edit()
            .putBoolean("auto_mode_enabled", true).putBoolean("offline_recording_mode", true)
            .putBoolean("manual_only_privacy_migrated_v1", true)
            .putString("overlay_url", "https://overlay.example/autolive/12?tournament=7").commit()
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { screen = it }.get()
    }

    @Test
    fun liveButtonRecordsFiveMinuteSegmentsIntoTheAssignedSession() {
        val activity = offlineScreen(freeGb = 2)
        activity.findViewById<View>(R.id.liveButton).performClick()
        // 330 s on the main looper is one full five-minute segment plus 30 s of a second one, so
        // the status clock reads 00:05:xx.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(330))

        val session = store.list().single()
        assertEquals(2, session.directory.listFiles { f: File -> f.name.endsWith(".mp4") }!!.size)
        assertTrue(activity.findViewById<TextView>(R.id.statusText).text.contains("Đang ghi 00:05:"))
        assertEquals("Giải 7 • Sân 12", activity.findViewById<TextView>(R.id.assignmentInfoText).text)

        // A second press stops recording, and session.json is read only after it, once both
        // segments are written.
        activity.findViewById<View>(R.id.liveButton).performClick()
        val json = JSONObject(File(session.directory, "session.json").readText())
        assertEquals(7L, json.getLong("tournament_id"))
        assertEquals(12L, json.getLong("court_id"))
        val segments = json.getJSONArray("segments")
        assertEquals(2, segments.length())
        // The first cut is at the keyframe at 300 s of media; the second segment runs to the stop.
        val durations = (0..1).map { segments.getJSONObject(it).getLong("duration_ms") }
        assertTrue("$durations", durations[0] in 299_900L..300_000L && durations[1] in 29_000L..30_000L)
        // Start times come from the wall clock, which Robolectric leaves running in app code.
        assertTrue(segments.getJSONObject(0).getLong("wall_start_ms") < segments.getJSONObject(1).getLong("wall_start_ms"))
        assertNull(OfflineRecordingSettings.activeSessionId)
    }

    @Test
    fun tooLittleFreeSpaceRefusesToRecord() {
        val activity = offlineScreen(freeGb = 1)
        // One GiB free is under the 1.5 GB floor that the status text names, so the press creates
        // no session.
        activity.findViewById<View>(R.id.liveButton).performClick()
        assertTrue(activity.findViewById<TextView>(R.id.statusText).text.contains("Bộ nhớ còn dưới 1,5 GB"))
        assertTrue(store.list().isEmpty())
    }

    @Test
    fun pruningFreesSpaceFromOldSessionsButNeverTheActiveOne() {
        val day = 86_400_000L
        val now = 100 * day
        val old = (1..3).map { store.createSession(OfflineAssignment(7, 12), 1280, 720, nowMs = it * day) }
        store.createSession(OfflineAssignment(7, 12), 1280, 720, nowMs = now - day)
        // Space never reaches the target, so every old session but the active one goes.
        val deleted = store.pruneOldRecordings(Long.MAX_VALUE, keepSessionId = old[1].id, nowMs = now)
        // Only old[0] and old[2] go. old[1] is kept by its id, and the session from one day before
        // now is not pruned either, which leaves two.
        assertEquals(listOf(old[0].id, old[2].id), deleted.map { it.id })
        assertEquals(2, store.list().size)
    }
}
