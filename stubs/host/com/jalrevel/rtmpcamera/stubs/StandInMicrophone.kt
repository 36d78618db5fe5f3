/*
 * Stand-in for the phone's microphone, a device the host lacks: Robolectric's AudioRecord answers
 * every read at once, while a phone's blocks until the audio is there. This Robolectric plug-in
 * (named in src/test/resources/META-INF/services) gives every run, before the app starts, a
 * microphone in a quiet room: silence at each record's own sample rate and channels, handed out in
 * real time. A run that sets its own source (ShadowAudioRecord.setSourceProvider) replaces it.
 */
package com.jalrevel.rtmpcamera.stubs

import android.media.AudioRecord
import java.util.Collections
import java.util.WeakHashMap
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import org.robolectric.shadows.ShadowAudioRecord

class StandInMicrophone : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        // Robolectric asks for the source at every read: one clock per record.
        val sources = Collections.synchronizedMap(WeakHashMap<AudioRecord, RealTimeSilence>())
        ShadowAudioRecord.setSourceProvider { record ->
            sources.getOrPut(record) { RealTimeSilence(record.sampleRate * record.channelCount) }
        }
    }

    /** Samples (all channels counted) fall due at [samplesPerSecond] from the first read on. */
    private class RealTimeSilence(private val samplesPerSecond: Int) : ShadowAudioRecord.AudioRecordSource {
        private var startNanos = 0L
        private var handedOut = 0L

        override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
            if (startNanos == 0L) startNanos = System.nanoTime()
            val due = (System.nanoTime() - startNanos) * samplesPerSecond / 1_000_000_000L - handedOut
            val count = if (blocking) size else due.coerceIn(0L, size.toLong()).toInt()
            if (count > due) {
                val wakeNanos = startNanos + (handedOut + count) * 1_000_000_000L / samplesPerSecond
                Thread.sleep(maxOf(0L, (wakeNanos - System.nanoTime()) / 1_000_000L))
            }
            data.fill(0, offset, offset + count)
            handedOut += count
            return count
        }
    }
}
