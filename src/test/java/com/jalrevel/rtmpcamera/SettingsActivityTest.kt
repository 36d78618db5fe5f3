/*
 * Opens SettingsActivity under Robolectric, edits its views and presses Done, then reads the
 * stream_settings preferences that it writes. open passes EXTRA_LIVE_ACTIVE so the locked state
 * shown while live can be tested. Done saves and finishes only when every input is valid.
 * Otherwise it sets a field error and leaves every stored key unchanged.
 */
package com.jalrevel.rtmpcamera

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("stream_settings", Context.MODE_PRIVATE)

    private fun open(live: Boolean = false): SettingsActivity = Robolectric.buildActivity(
        SettingsActivity::class.java,
        Intent(app, SettingsActivity::class.java).putExtra(SettingsActivity.EXTRA_LIVE_ACTIVE, live),
    ).setup().get()

    private fun SettingsActivity.done() = findViewById<View>(R.id.doneButton).performClick()

    @Test
    fun doneSavesEveryKeyOnlyWithAnHttpsOverlayLink() {
        val settings = open()
        // The surrounding spaces are dropped, and rtmp_url is saved without them.
        settings.findViewById<EditText>(R.id.urlInput).setText(" rtmp://live.example/app/key ")
        val overlay = settings.findViewById<EditText>(R.id.overlayInput)
        overlay.setText("http://board.example/court/1")
        // A copy of every stored value, so the test can show that the failed Done wrote nothing at
        // all.
        val before = prefs.all.toMap()
        settings.done()
        assertEquals("Hãy nhập link HTTPS đầy đủ", settings.findViewById<TextInputLayout>(R.id.overlayLayout).error)
        assertEquals(before, prefs.all)
        assertFalse(settings.isFinishing)

        overlay.setText("https://board.example/court/1")
        settings.findViewById<CheckBox>(R.id.stream2Enabled).isChecked = true
        settings.findViewById<Switch>(R.id.batterySaverEnabled).isChecked = true
        // With filter false the label is set without filtering the dropdown, and Done saves it as
        // the bare key 1080p.
        settings.findViewById<AutoCompleteTextView>(R.id.qualityInput).setText("1080p (1920×1080)", false)
        val audioInput = settings.findViewById<AutoCompleteTextView>(R.id.audioInputInput)
        // The click passes the enum's ordinal as the list position, so the dropdown's order must
        // match AudioInputMode's.
        audioInput.onItemClickListener.onItemClick(null, audioInput, AudioInputMode.PHONE.ordinal, 0)
        assertEquals("Đã chọn mic điện thoại.", settings.findViewById<TextView>(R.id.audioInputStatusText).text)
        settings.done()

        assertTrue(settings.isFinishing)
        // Fields left alone keep their defaults: stream 1 on, empty second and third links, and
        // manual mode with both mode flags false.
        val expected = mapOf(
            "rtmp_url" to "rtmp://live.example/app/key", "rtmp_url_2" to "", "rtmp_url_3" to "",
            "stream_1_enabled" to true, "stream_2_enabled" to true, "stream_3_enabled" to false,
            "battery_saver_enabled" to true, "audio_input_mode" to "phone",
            "overlay_url" to "https://board.example/court/1", "quality" to "1080p",
            "auto_mode_enabled" to false, "offline_recording_mode" to false,
        )
        // Only the listed keys are compared, and other stored keys may hold anything.
        assertEquals(expected, expected.keys.associateWith { prefs.all[it] })
    }

    @Test
    fun offlineModeShowsItsSectionAndSavesBothFlags() {
        val settings = open()
        settings.findViewById<RadioButton>(R.id.modeOffline).performClick()
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.offlineSection).visibility)
        // Choosing offline hides the manual settings and shows the offline section before anything
        // is saved.
        assertEquals(View.GONE, settings.findViewById<View>(R.id.manualSettingsGroup).visibility)
        settings.done()
        assertTrue(prefs.getBoolean("auto_mode_enabled", false))
        assertTrue(prefs.getBoolean("offline_recording_mode", false))
    }

    @Test
    fun whileLiveModeRadiosAndPairingAreLocked() {
        // Auto mode is stored first, so a change made while live would show up as
        // auto_mode_enabled turning false.
        prefs.edit().putBoolean("auto_mode_enabled", true).commit()
        val settings = open(live = true)
        for (id in listOf(R.id.modeManual, R.id.modeAuto, R.id.modeOffline, R.id.devicePairingButton)) {
            assertFalse(settings.findViewById<View>(id).isEnabled)
        }
        settings.findViewById<View>(R.id.devicePairingButton).performClick()
        // A click on the disabled pairing button starts no activity.
        assertNull(shadowOf(app).nextStartedActivity)
        // Even a radio change made anyway leaves the stored mode as it is.
        settings.findViewById<RadioButton>(R.id.modeManual).performClick()
        settings.done()
        assertTrue(prefs.getBoolean("auto_mode_enabled", false))
    }
}
