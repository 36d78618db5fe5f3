package com.jalrevel.rtmpcamera

import android.Manifest
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioPort
import android.media.AudioSystem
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
    private val states = mutableListOf<AudioInputRouter.State>()
    private val router = AudioInputRouter(app) { states += it }
    private var source: CommentaryAudioSource? = null

    @After
    fun tearDown() {
        // A capture left running would read the next test's microphone.
        source?.stop()
        router.close()
        ShadowAudioRecord.clearSource()
    }

    @Test
    fun commentaryReachesStreamAndMusicGuardMutesWhileMusicPlays() {
        // The run is the microphone: 44.1 kHz stereo in real time, a 440 Hz tone while toneOn.
        val fedFrames = AtomicLong()
        val toneOn = AtomicBoolean(false)
        val microphone = object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                for (i in 0 until size / 2) {
                    val t = fedFrames.getAndIncrement()
                    val v = if (toneOn.get()) (8_000 * sin(2 * PI * 440 * t / 44_100)).toInt().toShort() else 0
                    data[offset + 2 * i] = v
                    data[offset + 2 * i + 1] = v
                }
                Thread.sleep(size / 2 * 1_000L / 44_100)
                return size
            }
        }
        ShadowAudioRecord.setSourceProvider { microphone }
        val decisions = LinkedBlockingQueue<Pair<Boolean, Double>>()
        val errors = ConcurrentLinkedQueue<String>()
        val guard = MusicGuardDetector(app, object : MusicGuardDetector.Listener {
            override fun onMusicGuardDecision(muted: Boolean, confidence: Float, label: String) {
                decisions += muted to fedFrames.get() / 44_100.0
            }

            override fun onMusicGuardError(message: String) {
                errors += message
            }
        })
        // Each chunk the stream gets: the audio fed so far and whether the chunk was silence.
        val chunks = ConcurrentLinkedQueue<Pair<Long, Boolean>>()
        val streamBytes = AtomicLong()
        val source = CommentaryAudioSource(48_000, 1, guard) { pcm, length ->
            streamBytes.addAndGet(length.toLong())
            chunks += fedFrames.get() to (0 until length).all { pcm[it] == 0.toByte() }
        }.also { this.source = it }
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
        val mute = decisions.poll(10, TimeUnit.SECONDS)
        assertEquals("errors: $errors", true, mute?.first)
        val muteFrames = (mute!!.second * 44_100).toLong()
        assertTrue("muted after ${mute.second - toneFrom / 44_100.0} s of music", muteFrames - toneFrom in 84_000..200_000)
        Thread.sleep(500)
        // The tone reaches the stream until the guard mutes, then the stream gets silence.
        val heard = chunks.filter { it.first in toneFrom + 4_410 until muteFrames - 44_100 }
        assertTrue(heard.isNotEmpty() && heard.none { it.second })
        assertTrue(chunks.filter { it.first > muteFrames + 4_410 }.all { it.second })

        toneOn.set(false)
        val silenceFrom = fedFrames.get() / 44_100.0
        val unmute = decisions.poll(15, TimeUnit.SECONDS)
        assertEquals(false, unmute?.first)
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
    fun bluetoothChosenButMissingFallsBackToPhoneMicAndSaysWhy() {
        val mic = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_MIC).build()
        // The builder leaves an input's role and type unset.
        val port = ReflectionHelpers.getField<Any>(mic, "mPort")
        ReflectionHelpers.setField(port, "mRole", AudioPort.ROLE_SOURCE)
        ReflectionHelpers.setField(port, "mType", AudioSystem.DEVICE_IN_BUILTIN_MIC)
        shadowOf(app.getSystemService(AudioManager::class.java)).setInputDevices(listOf(mic))
        val source = CommentaryAudioSource(44_100, 2, null) { _, _ -> }.also { this.source = it }
        router.start(AudioInputMode.BLUETOOTH)
        router.attachSource(source)
        source.start()
        router.setCaptureActive(true)
        // Without the Nearby devices permission Bluetooth is not even looked for.
        assertEquals("Mic điện thoại (thiếu quyền BT)", states.last().shortLabel())

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        router.refresh()
        val state = states.last()
        assertEquals("Mic điện thoại (BT chưa kết nối)", state.shortLabel())
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_MIC, state.deviceType)
        assertEquals(true, state.routeAccepted)
        assertTrue(source.isRunning && !source.activeInputIsBluetooth())
    }
}
