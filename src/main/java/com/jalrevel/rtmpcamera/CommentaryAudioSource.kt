/*
 * The commentator's microphone during live. AudioInputRouter chooses the input (phone or
 * Bluetooth) through configureInput; this class reads 16-bit PCM from AudioRecord with that config,
 * converts it to the stream's rate and channels and hands it to the stream. Every chunk is offered
 * to the music guard, and while the guard says muted the stream gets silence instead. Control calls
 * (start, stop, configureInput) come from the main thread; reading runs on its own thread.
 */
package com.jalrevel.rtmpcamera

import android.annotation.SuppressLint
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioRouting
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

internal class CommentaryAudioSource(
    private val streamSampleRate: Int,
    private val streamChannelCount: Int,
    private val musicGuard: MusicGuardDetector?,
    // Runs on the capture thread with a reused buffer: the stream copies what it keeps.
    private val onStreamAudio: (pcm: ByteArray, length: Int) -> Unit,
) {
    /** Called when the capture opens, closes, starts or stops delivering, or Android reroutes it. */
    @Volatile
    var inputRouteChangedListener: (() -> Unit)? = null

    private val handler = Handler(Looper.getMainLooper())
    private val routingListener = AudioRouting.OnRoutingChangedListener { notifyRouteChanged() }
    private var config: MicrophoneInputConfig? = null
    private var captureWanted = false
    private var captureThread: Thread? = null

    @Volatile
    private var record: AudioRecord? = null

    @Volatile
    private var recordConfig: MicrophoneInputConfig? = null

    /** True once reads return audio; false again after a read error or when capture closes. */
    @Volatile
    var isCaptureOperational = false
        private set

    val isRunning: Boolean
        get() = record != null

    val actualInputDevice: AudioDeviceInfo?
        get() = record?.let { runCatching { it.routedDevice }.getOrNull() }

    // Android 10+ silences a client whose input another app took over; the stream then gets zeros.
    val isCaptureSilenced: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            runCatching { record?.activeRecordingConfiguration?.isClientSilenced }.getOrNull() == true

    fun activeInputIsBluetooth(): Boolean = record != null && recordConfig?.bluetooth == true

    /**
     * Stores the route and, while capturing, reopens the microphone only when the route changed.
     * False means the capture could not be opened with this config.
     */
    fun configureInput(next: MicrophoneInputConfig): Boolean {
        if (next.sameRoute(config)) return !captureWanted || record != null
        config = next
        if (!captureWanted) return true
        closeRecord()
        return openRecord(next)
    }

    fun start() {
        if (captureWanted) return
        captureWanted = true
        // Without a config yet, capture opens on the first configureInput.
        config?.let(::openRecord)
        notifyRouteChanged()
    }

    fun stop() {
        if (!captureWanted) return
        captureWanted = false
        closeRecord()
        notifyRouteChanged()
    }

    @SuppressLint("MissingPermission")
    private fun openRecord(input: MicrophoneInputConfig): Boolean {
        val channelMask = if (input.channelCount == 2) {
            AudioFormat.CHANNEL_IN_STEREO
        } else {
            AudioFormat.CHANNEL_IN_MONO
        }
        // 20 ms per read; the record's buffer holds several reads so a late thread loses nothing.
        val chunkSamples = input.sampleRate / 50 * input.channelCount
        var candidate: AudioRecord? = null
        val opened = runCatching {
            val minBytes = AudioRecord.getMinBufferSize(
                input.sampleRate,
                channelMask,
                AudioFormat.ENCODING_PCM_16BIT,
            )
            val created = AudioRecord(
                input.audioSource,
                input.sampleRate,
                channelMask,
                AudioFormat.ENCODING_PCM_16BIT,
                maxOf(minBytes, chunkSamples * 2) * 4,
            )
            candidate = created
            // Without the microphone permission or with a rate the input refuses, the record is
            // left uninitialized rather than throwing.
            check(created.state == AudioRecord.STATE_INITIALIZED) { "AudioRecord not initialized" }
            input.device?.let(created::setPreferredDevice)
            created.addOnRoutingChangedListener(routingListener, handler)
            created.startRecording()
            check(created.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                "AudioRecord did not start"
            }
            created
        }.onFailure {
            Log.w(TAG, "Unable to open microphone $input", it)
            candidate?.release()
        }.getOrNull() ?: return false
        record = opened
        recordConfig = input
        captureThread = Thread({ capture(opened, input, chunkSamples) }, "CommentaryAudio").also {
            it.start()
        }
        return true
    }

    private fun closeRecord() {
        val closing = record ?: return
        record = null
        recordConfig = null
        runCatching { closing.removeOnRoutingChangedListener(routingListener) }
        // stop() also wakes a read that is waiting for audio.
        runCatching { closing.stop() }
        captureThread?.join()
        captureThread = null
        closing.release()
        isCaptureOperational = false
    }

    private fun capture(source: AudioRecord, input: MicrophoneInputConfig, chunkSamples: Int) {
        val samples = ShortArray(chunkSamples)
        // One resampler per opened record: it carries interpolation state of one continuous stream.
        val resampler = Pcm16StreamResampler(
            input.sampleRate,
            input.channelCount,
            streamSampleRate,
            streamChannelCount,
        )
        val pcm = ByteArray(resampler.maxOutputBytes(chunkSamples))
        while (record === source) {
            val read = source.read(samples, 0, samples.size)
            if (record !== source) break
            if (read < 0) {
                Log.w(TAG, "Microphone read failed: $read")
                setOperational(false)
                break
            }
            if (read == 0) continue
            setOperational(true)
            val length = resampler.process(samples, read, pcm)
            if (length == 0) continue
            // The guard hears the real audio, so it can tell when the music stops.
            musicGuard?.offerPcm(pcm, 0, length, streamSampleRate, streamChannelCount)
            if (musicGuard?.isMuted == true) pcm.fill(0, 0, length)
            onStreamAudio(pcm, length)
        }
    }

    private fun setOperational(value: Boolean) {
        if (isCaptureOperational == value) return
        isCaptureOperational = value
        notifyRouteChanged()
    }

    private fun notifyRouteChanged() {
        inputRouteChangedListener?.invoke()
    }

    private companion object {
        const val TAG = "JalrevelCommentary"
    }
}
