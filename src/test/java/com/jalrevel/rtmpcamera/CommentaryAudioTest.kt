/*
 * Tests the commentary microphone path under Robolectric. A fake AudioRecord source feeds
 * synthetic PCM in real time to CommentaryAudioSource, which passes audio to the stream callback
 * and to MusicGuardDetector. Meanwhile AudioInputRouter chooses the input device and appends every
 * State it reports to the shared states list. The tests check four things: the guard silences the
 * stream soon after a tone starts and lifts the mute after it stops; the guard still decides on 8
 * kHz mono input; an unconfirmed Bluetooth route is retried with doubling waits on the main
 * looper's clock; and a missing Bluetooth device or permission falls back to the phone mic with a
 * stated reason.
 */
package com.jalrevel.rtmpcamera

import android.Manifest
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioPort
import android.media.AudioSystem
import android.os.Looper
import android.os.SystemClock
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.PI
import kotlin.math.sin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class CommentaryAudioTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Every State the router reports is appended here in order, so the last entry is the router's
     * current view of the route.
     */
    private val states = mutableListOf<AudioInputRouter.State>()
    private val router = AudioInputRouter(app) { states += it }
    /**
     * Held in a field so tearDown can stop whichever source a test built; it stays null in tests
     * that build none.
     */
    private var source: CommentaryAudioSource? = null

    @After
    fun tearDown() {
        // A capture left running would read the next test's microphone.
        source?.stop()
        // The source is stopped before the router is closed, and clearSource then drops the
        // microphone provider installed by the test.
        router.close()
        ShadowAudioRecord.clearSource()
    }

    @Test
    fun commentaryReachesStreamAndMusicGuardMutesWhileMusicPlays() {
        // The run is the microphone: 44.1 kHz stereo in real time, a 440 Hz tone while toneOn.
        val fedFrames = AtomicLong()
        val toneOn = AtomicBoolean(false)
        val microphone = object : ShadowAudioRecord.AudioRecordSource {
            // size counts shorts of interleaved stereo, so size / 2 frames are written, each with
            // the same sample in both channels. fedFrames doubles as the test's audio clock in
            // frames.
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                for (i in 0 until size / 2) {
                    val t = fedFrames.getAndIncrement()
                    // Amplitude 8,000 out of 32,767, with t / 44,100 as seconds of audio. When the
                    // tone is off the frame is exact digital zero, which is what the stream's
                    // silence check at the callback looks for.
                    val v = if (toneOn.get()) (8_000 * sin(2 * PI * 440 * t / 44_100)).toInt().toShort() else 0
                    data[offset + 2 * i] = v
                    data[offset + 2 * i + 1] = v
                }
                // Sleeping for the audio's own duration keeps capture at real-time pace. For
                // example, size 2,048 is 1,024 frames, and 1,024 × 1,000 / 44,100 gives 23 ms with
                // integer division.
                Thread.sleep(size / 2 * 1_000L / 44_100)
                return size
            }
        }
        ShadowAudioRecord.setSourceProvider { microphone }
        val decisions = LinkedBlockingQueue<Pair<Boolean, Double>>()
        val errors = ConcurrentLinkedQueue<String>()
        val guard = MusicGuardDetector(app, object : MusicGuardDetector.Listener {
            override fun onMusicGuardDecision(muted: Boolean, confidence: Float, label: String) {
                // Each decision is stamped with the seconds of microphone audio fed so far rather
                // than wall time, so mute and unmute delays are measured in audio seconds.
                decisions += muted to fedFrames.get() / 44_100.0
            }

            override fun onMusicGuardError(message: String) {
                errors += message
            }
        })
        // Each chunk the stream gets: the audio fed so far and whether the chunk was silence.
        val chunks = ConcurrentLinkedQueue<Pair<Long, Boolean>>()
        val streamBytes = AtomicLong()
        // The output is 48 kHz mono. Each chunk records the audio clock when it arrived and
        // whether every byte was zero. Silent microphone input also yields zero chunks, so chunks
        // from before the tone are never checked.
        val source = CommentaryAudioSource(48_000, 1, guard) { pcm, length ->
            streamBytes.addAndGet(length.toLong())
            chunks += fedFrames.get() to (0 until length).all { pcm[it] == 0.toByte() }
        }.also { this.source = it }
        // The router is started in PHONE mode, the source is attached and started, and capture is
        // then marked active. routeAccepted on the last state confirms the phone route was taken.
        router.start(AudioInputMode.PHONE)
        router.attachSource(source)
        guard.setEnabled(true)
        source.start()
        router.setCaptureActive(true)
        assertTrue(source.isRunning)
        assertEquals(true, states.last().routeAccepted)

        // Two seconds of quiet commentary first, while the detector loads.
        while (fedFrames.get() < 2 * 44_100) Thread.sleep(20)
        toneOn.set(true)
        val toneFrom = fedFrames.get()
        // Waits up to 10 s of wall time for the first decision, which must be a mute. Collected
        // detector errors go into the failure message.
        val mute = decisions.poll(10, TimeUnit.SECONDS)
        assertEquals("errors: $errors", true, mute?.first)
        // Converts the decision's audio time back to frames. The accepted range, 84,000 to 200,000
        // frames after the tone started, is about 1.9 s to 4.5 s of music.
        val muteFrames = (mute!!.second * 44_100).toLong()
        assertTrue("muted after ${mute.second - toneFrom / 44_100.0} s of music", muteFrames - toneFrom in 84_000..200_000)
        // Gives chunks produced after the mute time to reach the callback before the queue is
        // inspected.
        Thread.sleep(500)
        // The tone reaches the stream until the guard mutes, then the stream gets silence.
        val heard = chunks.filter { it.first in toneFrom + 4_410 until muteFrames - 44_100 }
        assertTrue(heard.isNotEmpty() && heard.none { it.second })
        // From 0.1 s after the mute onward, every chunk must be all zeros even though the tone is
        // still playing.
        assertTrue(chunks.filter { it.first > muteFrames + 4_410 }.all { it.second })

        toneOn.set(false)
        val silenceFrom = fedFrames.get() / 44_100.0
        val unmute = decisions.poll(15, TimeUnit.SECONDS)
        assertEquals(false, unmute?.first)
        // The unmute must come between 7.5 s and 10 s of silent audio after the tone stops.
        assertTrue("unmuted after ${unmute!!.second - silenceFrom} s", unmute.second - silenceFrom in 7.5..10.0)

        router.setCaptureActive(false)
        source.stop()
        guard.close()
        assertFalse(source.isRunning)
        // 48 kHz mono 16-bit: 96,000 bytes per second of microphone audio.
        val perSecond = streamBytes.get() / (fedFrames.get() / 44_100.0)
        assertTrue("$perSecond B/s", perSecond in 95_000.0..97_000.0)
    }

    @Test
    fun musicGuardKeepsListeningToAnEightKilohertzMicrophone() {
        val decisions = LinkedBlockingQueue<Boolean>()
        val guard = MusicGuardDetector(app, object : MusicGuardDetector.Listener {
            override fun onMusicGuardDecision(muted: Boolean, confidence: Float, label: String) {
                decisions += muted
            }

            override fun onMusicGuardError(message: String) {}
        })
        guard.setEnabled(true)
        // 15,600 frames of 8 kHz mono, a detector window's length: quiet, or a 440 Hz tone.
        fun pcm(tone: Boolean) = ByteArray(2 * 15_600).also { bytes ->
            for (i in 0 until 15_600) {
                // Each sample is written little-endian: the low byte first, then the byte from shr
                // 8.
                val v = if (tone) (8_000 * sin(2 * PI * 440 * i / 8_000)).toInt() else 0
                bytes[2 * i] = v.toByte()
                bytes[2 * i + 1] = (v shr 8).toByte()
            }
        }
        // 35 s of quiet commentary, then music.
        val quiet = pcm(false)
        // Eighteen windows of 15,600 frames at 8 kHz come to 35.1 s of audio.
        repeat(18) { guard.offerPcm(quiet, 0, quiet.size, 8_000, 1) }
        Thread.sleep(300)
        val music = pcm(true)
        var muted: Boolean? = null
        // Up to six music windows are offered, each followed by a wait of up to 500 ms for a
        // decision. Offering stops at the first decision, and muted stays null if none comes,
        // which fails the final assertion.
        repeat(6) {
            if (muted == null) {
                guard.offerPcm(music, 0, music.size, 8_000, 1)
                muted = decisions.poll(500, TimeUnit.MILLISECONDS)
            }
        }
        guard.close()
        assertEquals(true, muted)
    }

    /**
     * Builds an AudioDeviceInfo for a public TYPE_ constant. It then uses reflection to set the
     * port's role to source and its system type to the matching AudioSystem DEVICE_IN_ value, so
     * the device reads as an input.
     */
    private fun inputDevice(type: Int, systemType: Int): AudioDeviceInfo {
        val device = AudioDeviceInfoBuilder.newBuilder().setType(type).build()
        // The builder leaves an input's role and type unset.
        val port = ReflectionHelpers.getField<Any>(device, "mPort")
        ReflectionHelpers.setField(port, "mRole", AudioPort.ROLE_SOURCE)
        ReflectionHelpers.setField(port, "mType", systemType)
        return device
    }

    @Test
    fun anUnconfirmedBluetoothRouteIsRetriedAfterALongerWaitEachTime() {
        val audioManager = app.getSystemService(AudioManager::class.java)
        val headset = inputDevice(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioSystem.DEVICE_IN_BLUETOOTH_SCO_HEADSET)
        // Only one Bluetooth SCO headset is present, and BLUETOOTH_CONNECT is granted so the
        // router will look for it.
        shadowOf(audioManager).setInputDevices(listOf(headset))
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        router.start(AudioInputMode.BLUETOOTH)
        router.setCaptureActive(true)
        // Android never confirms the route: each attempt holds communication mode for 5 s, then
        // the phone mic is kept for 1 s, 2 s, 4 s before Bluetooth is tried again.
        val waits = mutableListOf<Long>()
        var releasedAt = -1L
        // The main looper's clock is advanced in 100 ms steps, up to 60 s of looper time. Each
        // wait runs from when communication mode is dropped until it is taken again; releasedAt is
        // -1 while no wait is open. The 100 ms step lets the waits land exactly on 1,000, 2,000
        // and 4,000.
        val looper = shadowOf(Looper.getMainLooper())
        val startedAt = SystemClock.elapsedRealtime()
        while (waits.size < 3 && SystemClock.elapsedRealtime() - startedAt < 60_000) {
            looper.idleFor(Duration.ofMillis(100))
            val inCommunication = audioManager.mode == AudioManager.MODE_IN_COMMUNICATION
            if (!inCommunication && releasedAt < 0) {
                releasedAt = SystemClock.elapsedRealtime()
            } else if (inCommunication && releasedAt >= 0) {
                waits += SystemClock.elapsedRealtime() - releasedAt
                releasedAt = -1L
            }
        }
        // On failure the message lists the fallback reason of every reported state.
        assertEquals("${states.map { it.fallbackReason }}", listOf(1_000L, 2_000L, 4_000L), waits)
        // After the third wait the router is trying Bluetooth again, so the last state reports
        // BLUETOOTH_CONNECTING.
        assertEquals(AudioInputRouter.FallbackReason.BLUETOOTH_CONNECTING, states.last().fallbackReason)
    }

    @Test
    fun bluetoothChosenButMissingFallsBackToPhoneMicAndSaysWhy() {
        val mic = inputDevice(AudioDeviceInfo.TYPE_BUILTIN_MIC, AudioSystem.DEVICE_IN_BUILTIN_MIC)
        shadowOf(app.getSystemService(AudioManager::class.java)).setInputDevices(listOf(mic))
        // A 44.1 kHz stereo source with no guard and a callback that discards audio; only the
        // route it is given matters here.
        val source = CommentaryAudioSource(44_100, 2, null) { _, _ -> }.also { this.source = it }
        router.start(AudioInputMode.BLUETOOTH)
        router.attachSource(source)
        source.start()
        router.setCaptureActive(true)
        // Without the Nearby devices permission Bluetooth is not even looked for.
        assertEquals("Mic điện thoại (thiếu quyền BT)", states.last().shortLabel())

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        // refresh makes the router re-evaluate after the permission is granted, and the label then
        // blames the missing connection instead.
        router.refresh()
        val state = states.last()
        assertEquals("Mic điện thoại (BT chưa kết nối)", state.shortLabel())
        // The fallback uses the built-in mic, the route is accepted, and the running source is not
        // reading from Bluetooth.
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_MIC, state.deviceType)
        assertEquals(true, state.routeAccepted)
        assertTrue(source.isRunning && !source.activeInputIsBluetooth())
    }
}
