/*
 * Takes raw 16-bit PCM, downmixes it to mono and thins it to 16 kHz by keeping only some frames.
 * It collects 15,600-sample windows and classifies each one on a single background thread with a
 * TensorFlow Lite audio classifier loaded from the yamnet.tflite asset. The best music-like score
 * of each window feeds a hysteresis that reports muted or unmuted to the listener. Sample
 * buffering is guarded by sampleLock and the on/off flags are volatile. At most one window is in
 * flight at a time, and a classifier failure reports muted and leaves the detector faulted until
 * setEnabled(false).
 */
package com.jalrevel.rtmpcamera

import android.content.Context
import android.os.SystemClock
import android.util.Log
import java.io.Closeable
import java.util.Locale
import java.util.concurrent.Executors
import org.tensorflow.lite.support.audio.TensorAudio
import org.tensorflow.lite.support.label.Category
import org.tensorflow.lite.task.audio.classifier.AudioClassifier
import org.tensorflow.lite.task.core.BaseOptions

/**
 * Listener calls arrive on the executor thread for classification results and failures, but on the
 * caller's thread when setEnabled(false) clears a mute.
 */
class MusicGuardDetector(
    context: Context,
    private val listener: Listener,
) : Closeable {
    interface Listener {
        fun onMusicGuardDecision(muted: Boolean, confidence: Float, label: String)

        fun onMusicGuardError(message: String)
    }

    private val appContext = context.applicationContext
    private val executor = Executors.newSingleThreadExecutor()
    private val sampleLock = Any()
    /**
     * Reused buffer filled up to windowFill; a full window is copied before it goes to the
     * executor, so new samples can overwrite it.
     */
    private val window = ShortArray(WINDOW_SAMPLES)
    private var classifier: AudioClassifier? = null
    private var tensorAudio: TensorAudio? = null
    /**
     * True from the moment a window is copied for classification until finishInference runs on the
     * executor.
     */
    private var inferenceQueued = false
    private var inputSampleRate = 0
    private var inputChannels = 0
    private var windowFill = 0
    /**
     * Each input frame adds 16,000 and a sample is kept whenever the total reaches the input rate.
     * At 48,000 Hz the total reaches 48,000 on every third frame, so one frame in three is kept.
     * Below 16 kHz every frame is kept once, with nothing duplicated.
     */
    private var resampleAccumulator = 0
    private var positiveWindows = 0
    private var negativeWindows = 0

    /**
     * Set after a classifier failure; it blocks re-enabling until setEnabled(false) clears it.
     */
    @Volatile private var faulted = false

    @Volatile private var enabled = false

    @Volatile private var muted = false

    @Volatile private var closed = false

    /**
     * Enabling does nothing when already enabled or faulted. Disabling goes ahead if the detector
     * is enabled, faulted or muted: it resets buffering and hysteresis counts, releases the
     * classifier on the executor, and if muted reports unmuted with confidence 0 and an empty
     * label.
     */
    fun setEnabled(value: Boolean) {
        if (closed) return
        if (value) {
            if (enabled || faulted) return
            enabled = true
        } else {
            if (!enabled && !faulted && !muted) return
            enabled = false
            faulted = false
        }
        synchronized(sampleLock) {
            windowFill = 0
            resampleAccumulator = 0
            inferenceQueued = false
        }
        positiveWindows = 0
        negativeWindows = 0
        if (!value) {
            // Catches the rejection thrown if close has already shut the executor down.
            runCatching {
                executor.execute {
                    runCatching { classifier?.close() }
                    classifier = null
                    tensorAudio = null
                }
            }
        }
        if (!value && muted) {
            muted = false
            listener.onMusicGuardDecision(false, 0f, "")
        }
    }

    val isMuted: Boolean
        get() = muted

    fun offerPcm(
        bytes: ByteArray,
        offset: Int,
        length: Int,
        sampleRate: Int,
        channelCount: Int,
    ) {
        // Checked once before taking the lock and again inside it, so a concurrent disable or
        // close stops sampling; channel counts other than 1 or 2 are ignored.
        if (!enabled || closed || sampleRate <= 0 || channelCount !in 1..2) return
        var readyWindow: ShortArray? = null
        synchronized(sampleLock) {
            if (!enabled || closed) return
            // A format change drops the partial window and the accumulator, so samples taken at
            // different rates never mix in one window.
            if (inputSampleRate != sampleRate || inputChannels != channelCount) {
                inputSampleRate = sampleRate
                inputChannels = channelCount
                windowFill = 0
                resampleAccumulator = 0
            }
            // Reading stops at the array end and only whole frames are read; a trailing partial
            // frame is dropped, not carried into the next call.
            val end = (offset + length).coerceAtMost(bytes.size)
            val frameSize = channelCount * 2
            var index = offset.coerceAtLeast(0)
            while (index + frameSize <= end) {
                var mono = 0
                repeat(channelCount) { channel ->
                    val sampleIndex = index + channel * 2
                    // Little-endian signed 16-bit: the high byte keeps its sign and the low byte
                    // is masked to unsigned, so bytes 0xFF, 0x7F give 32767. Stereo samples are
                    // summed here and averaged when stored.
                    mono += ((bytes[sampleIndex + 1].toInt() shl 8) or
                            (bytes[sampleIndex].toInt() and 0xff)).toShort().toInt()
                }
                resampleAccumulator += TARGET_SAMPLE_RATE
                if (resampleAccumulator >= sampleRate) {
                    resampleAccumulator %= sampleRate
                    window[windowFill++] = (mono / channelCount).toShort()
                    if (windowFill == window.size) {
                        // If the previous window is still queued, this full window is discarded
                        // and filling restarts, so classification never builds a backlog.
                        if (!inferenceQueued) {
                            readyWindow = window.copyOf()
                            inferenceQueued = true
                        }
                        windowFill = 0
                    }
                }
                index += frameSize
            }
        }
        // The task is queued after the lock is released, so the audio thread does not hold
        // sampleLock while submitting.
        val samplesForInference = readyWindow ?: return
        // close() on another thread may have shut the executor down since the lock was released.
        runCatching { executor.execute { classify(samplesForInference) } }
    }

    /**
     * Runs on the executor. It creates the classifier and input tensor on first use and keeps them
     * until disable, close or failure.
     */
    private fun classify(samples: ShortArray) {
        if (!enabled || closed) {
            finishInference()
            return
        }
        try {
            val activeClassifier = classifier ?: createClassifier().also { classifier = it }
            val audio = tensorAudio ?: activeClassifier.createInputTensorAudio().also {
                tensorAudio = it
            }
            audio.load(samples)
            val started = SystemClock.elapsedRealtime()
            val results = activeClassifier.classify(audio)
            // The score is the highest among music-like categories, or 0 when none passes the
            // classifier's 0.05 score threshold.
            val bestMusic = results.flatMap { it.categories }
                .filter(::isMusicCategory)
                .maxByOrNull { it.score }
            val score = bestMusic?.score ?: 0f
            val label = bestMusic?.label.orEmpty()
            // A disable or close during classification discards the result; finally still clears
            // the queued flag.
            if (!enabled || closed) return
            updateDecision(score, label)
            Log.d(
                TAG,
                "YAMNet ${SystemClock.elapsedRealtime() - started}ms, music=${
                    String.format(Locale.US, "%.2f", score)
                }, muted=$muted",
            )
        } catch (_: OutOfMemoryError) {
            // OutOfMemoryError is not an Exception, so it needs its own catch; both paths treat
            // the detector as failed.
            Log.e(TAG, "Music detector disabled because the device ran out of memory")
            handleDetectorFailure("Thiếu bộ nhớ cho bộ nhận diện nhạc")
        } catch (exception: Exception) {
            Log.e(TAG, "Music detector failed", exception)
            handleDetectorFailure(exception.message ?: "Không khởi tạo được bộ nhận diện nhạc")
        } finally {
            finishInference()
        }
    }

    /**
     * Reports muted with the label detector_error rather than leaving audio live. It also drops
     * and closes the classifier and marks the detector faulted and disabled, so offerPcm ignores
     * audio until setEnabled(false).
     */
    private fun handleDetectorFailure(message: String) {
        val failedClassifier = classifier
        classifier = null
        tensorAudio = null
        runCatching { failedClassifier?.close() }
        if (enabled && !muted) {
            muted = true
            listener.onMusicGuardDecision(true, 0f, "detector_error")
        }
        faulted = true
        enabled = false
        listener.onMusicGuardError(message)
    }

    /**
     * Uses one thread and returns at most 50 categories scoring 0.05 or more. A model whose input
     * is not 16 kHz mono of exactly WINDOW_SAMPLES is rejected with IllegalArgumentException,
     * which classify handles as a failure.
     */
    private fun createClassifier(): AudioClassifier {
        // YAMNet is loaded directly from assets.
        val baseOptions = BaseOptions.builder().setNumThreads(1).build()
        val options = AudioClassifier.AudioClassifierOptions.builder()
            .setBaseOptions(baseOptions)
            .setScoreThreshold(0.05f)
            .setMaxResults(50)
            .build()
        val created = AudioClassifier.createFromFileAndOptions(appContext, MODEL, options)
        require(created.requiredTensorAudioFormat.sampleRate == TARGET_SAMPLE_RATE) {
            "YAMNet sample rate không được hỗ trợ"
        }
        require(created.requiredTensorAudioFormat.channels == 1) {
            "YAMNet yêu cầu audio mono"
        }
        require(created.requiredInputBufferSize.toInt() == WINDOW_SAMPLES) {
            "YAMNet input size không được hỗ trợ"
        }
        return created
    }

    /**
     * Any label containing "music" counts; the exact set adds labels such as "singing" and "choir"
     * that lack the word.
     */
    private fun isMusicCategory(category: Category): Boolean {
        val label = category.label.trim().lowercase(Locale.US)
        return label.contains("music") || label in MUSIC_EXACT_LABELS
    }

    /**
     * While unmuted, three consecutive windows at or above 0.28 mute. While muted, eight
     * consecutive windows below 0.14 unmute, and any score between the two thresholds restarts
     * that count. At 0.975 s per window, muting takes at least about 2.9 s of music and release at
     * least 7.8 s.
     */
    private fun updateDecision(score: Float, label: String) {
        if (!muted) {
            positiveWindows = if (score >= DETECTION_THRESHOLD) positiveWindows + 1 else 0
            negativeWindows = 0
            if (positiveWindows >= ATTACK_WINDOWS) {
                muted = true
                positiveWindows = 0
                listener.onMusicGuardDecision(true, score, label)
            }
        } else {
            negativeWindows = if (score < RELEASE_THRESHOLD) negativeWindows + 1 else 0
            positiveWindows = 0
            if (negativeWindows >= RELEASE_WINDOWS) {
                muted = false
                negativeWindows = 0
                listener.onMusicGuardDecision(false, score, label)
            }
        }
    }

    private fun finishInference() {
        synchronized(sampleLock) { inferenceQueued = false }
    }

    /**
     * Safe to call twice. Classifier release is queued behind any pending classification, and
     * shutdown lets queued tasks finish while refusing new ones; no unmute is reported.
     */
    override fun close() {
        if (closed) return
        closed = true
        enabled = false
        executor.execute {
            runCatching { classifier?.close() }
            classifier = null
            tensorAudio = null
        }
        executor.shutdown()
    }

    companion object {
        private const val TAG = "JalrevelMusicGuard"
        private const val MODEL = "yamnet.tflite"
        private const val TARGET_SAMPLE_RATE = 16_000
        /**
         * 15,600 samples at 16 kHz is 0.975 s; createClassifier requires the model's input buffer
         * to have this size.
         */
        private const val WINDOW_SAMPLES = 15_600
        private const val DETECTION_THRESHOLD = 0.28f
        private const val RELEASE_THRESHOLD = 0.14f
        private const val ATTACK_WINDOWS = 3
        private const val RELEASE_WINDOWS = 8
        private val MUSIC_EXACT_LABELS = setOf(
            "singing",
            "choir",
            "song",
            "musical instrument",
            "jingle (music)",
            "background music",
            "theme music",
        )
    }
}
