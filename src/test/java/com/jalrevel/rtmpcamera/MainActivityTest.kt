/*
 * Opens MainActivity with auto mode and offline recording switched on. It checks that the status
 * names both states, that a horizontal swipe hides and then restores the UI chrome, and that the
 * switch button moves to the front camera, which adds a single filter to the output.
 */
package com.jalrevel.rtmpcamera

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private var screen: ActivityController<MainActivity>? = null

    // The camera owner is process-wide: give it back for the next test.
    @After
    fun closeScreen() {
        // Steps the activity back down through pause, stop and destroy, the reverse of setup.
        screen?.pause()?.stop()?.destroy()
    }

    /**
     * Three events on one gesture, 50 ms apart in event time, moving from x 100 to x 500 at y 400,
     * which is a 400 px rightward swipe.
     */
    private fun swipe(activity: MainActivity) {
        val t = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to 100f, MotionEvent.ACTION_MOVE to 500f, MotionEvent.ACTION_UP to 500f)
            .forEachIndexed { i, (action, x) ->
                activity.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50L, action, x, 400f, 0))
            }
    }

    @Test
    fun mainScreenShowsModeTogglesChromeBySwipeAndSwitchesCamera() {
        // commit writes synchronously, so both flags are stored before the activity is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("stream_settings", 0).edit()
            .putBoolean("auto_mode_enabled", true).putBoolean("offline_recording_mode", true).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().also { screen = it }.get()

        val status = activity.findViewById<TextView>(R.id.statusText).text.toString()
        // The status must mention offline recording and the unpaired state.
        assertTrue(status, status.contains("Ghi offline") && status.contains("Chưa ghép"))

        val chrome = activity.findViewById<View>(R.id.uiChrome)
        swipe(activity)
        assertEquals(View.GONE, chrome.visibility)
        swipe(activity)
        assertEquals(View.VISIBLE, chrome.visibility)

        assertFalse(activity.camera.isFrontCamera)
        activity.findViewById<View>(R.id.switchCameraButton).performClick()
        assertTrue(activity.camera.isFrontCamera)
        // Advances the main looper two seconds so the work that follows the camera switch runs
        // before the filter count is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // The front camera's picture is flipped on the way out.
        assertEquals(1, activity.camera.filterCount)
    }
}
