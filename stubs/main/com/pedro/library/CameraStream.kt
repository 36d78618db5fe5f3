/*
 * Stand-in for the streaming library's camera stream (com.pedro, not served by any registry here).
 * The phone's camera, its OpenGL renderer and its encoders are a device the host lacks: this plain
 * stand-in "opens" the back or front camera on the preview SurfaceView (a flat colour where the
 * host gives a canvas), switches between them, reports which one is active and hands out the
 * current frame as a picture (that flat colour). While the preview runs it renders 30 frames a
 * second on the main looper's clock; filter changes take effect on the
 * next rendered frame, as on a GL thread. While recording or streaming, its encoders hand the
 * recorder and each output what real ones do: the formats, video frames with a keyframe every 2 s
 * (or at once when asked) and AAC audio frames of 1024 samples at 44.1 kHz. The frames carry
 * placeholder bytes, a few hundred each, not the picture. Audio fed by the app's microphone
 * (16-bit stereo PCM at 44.1 kHz) replaces the placeholder audio: its frames carry that PCM.
 */
package com.pedro.library

import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.SurfaceView
import com.pedro.common.StreamClient
import com.pedro.library.base.recording.RecordController
import com.pedro.library.filter.VideoFilter
import java.nio.ByteBuffer

class CameraStream(private val surfaceView: SurfaceView) {
    enum class Facing { BACK, FRONT }

    var facing = Facing.BACK
        private set
    val isFrontCamera: Boolean get() = facing == Facing.FRONT
    var isOnPreview = false
        private set

    /** Frames rendered since the preview started. */
    var frameSequence = 0L
        private set
    private val filters = mutableListOf<VideoFilter>()
    private val pendingFilterChanges = mutableListOf<(MutableList<VideoFilter>) -> Unit>()
    val filterCount: Int get() = filters.size

    private val handler = Handler(Looper.getMainLooper())
    private var previewStartMs = 0L
    private var width = 1280
    private var height = 720
    private var recordController: RecordController? = null
    private val outputs = mutableListOf<StreamClient>()
    val isStreaming: Boolean get() = outputs.isNotEmpty()
    val isRecording: Boolean get() = recordController?.isRunning() == true
    private var encoding = false
    private var encoderStartMs = 0L
    private var videoFrames = 0L
    private var audioFrames = 0L
    private var keyFrameRequested = false
    private var micFeeding = false
    private val pcmFrame = ByteArray(AAC_FRAME.toInt() * 4)
    private var pcmFilled = 0

    fun startPreview() {
        isOnPreview = true
        frameSequence = 0L
        previewStartMs = SystemClock.uptimeMillis()
        drawPreview()
        handler.post(frameTick)
    }

    /** The renderer goes away with the preview, and its filters with it. */
    fun stopPreview() {
        isOnPreview = false
        handler.removeCallbacks(frameTick)
        filters.clear()
        pendingFilterChanges.clear()
        stopEncoders()
    }

    fun switchCamera() {
        if (!isOnPreview) throw IllegalStateException("Camera is not open")
        facing = if (isFrontCamera) Facing.BACK else Facing.FRONT
        drawPreview()
    }

    /** Hands [callback] the next rendered frame: the flat colour the preview shows, at the video size. */
    fun takePhoto(callback: (Bitmap) -> Unit) {
        handler.post {
            callback(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply {
                eraseColor(if (isFrontCamera) Color.DKGRAY else Color.GRAY)
            })
        }
    }

    fun addFilter(filter: VideoFilter) {
        pendingFilterChanges += { it += filter }
    }

    fun clearFilters() {
        pendingFilterChanges += { it.clear() }
    }

    fun prepareVideo(width: Int, height: Int) {
        this.width = width
        this.height = height
    }

    fun setRecordController(controller: RecordController) {
        recordController = controller
    }

    fun startRecord(path: String, listener: RecordController.Listener) {
        val controller = recordController ?: throw IllegalStateException("No record controller set")
        controller.setRequestKeyFrame { keyFrameRequested = true }
        controller.setVideoFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height))
        controller.setAudioFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 2))
        controller.startRecord(path, listener, RecordController.RecordTracks.ALL)
        startEncoders()
    }

    fun stopRecord() {
        recordController?.stopRecord()
        if (!isStreaming) stopEncoders()
    }

    /** Feeds the output from the next frame on; it sends once connected. */
    fun addOutput(client: StreamClient) {
        outputs += client
        keyFrameRequested = true
        startEncoders()
    }

    fun removeOutput(client: StreamClient) {
        outputs -= client
        if (!isStreaming && !isRecording) stopEncoders()
    }

    private fun startEncoders() {
        if (encoding || !isOnPreview) return
        encoding = true
        encoderStartMs = SystemClock.uptimeMillis()
        videoFrames = 0L
        audioFrames = 0L
        micFeeding = false
        handler.post(audioTick)
    }

    private fun stopEncoders() {
        encoding = false
        handler.removeCallbacks(audioTick)
    }

    private val frameTick = object : Runnable {
        override fun run() {
            pendingFilterChanges.forEach { it(filters) }
            pendingFilterChanges.clear()
            if (encoding) encodeVideo(previewStartMs + frameSequence * 1_000L / FPS)
            frameSequence++
            handler.postAtTime(this, previewStartMs + frameSequence * 1_000L / FPS)
        }
    }

    private fun encodeVideo(frameTimeMs: Long) {
        val key = keyFrameRequested || videoFrames % (FPS * 2) == 0L
        keyFrameRequested = false
        val info = frameInfo(if (key) 1_200 else 160, (frameTimeMs - encoderStartMs).coerceAtLeast(0L) * 1_000L,
            if (key) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0)
        recordController?.recordVideo(ByteBuffer.allocate(info.size), info)
        outputs.forEach { it.sendVideo(ByteBuffer.allocate(info.size), info) }
        videoFrames++
    }

    /** Microphone PCM from any thread; the caller may reuse [pcm], so it is copied. */
    fun feedAudio(pcm: ByteArray, length: Int) {
        val copy = pcm.copyOf(length)
        handler.post { encodeAudio(copy) }
    }

    // From the first microphone chunk on, the encoder's audio comes from it, 1024 samples a frame.
    private fun encodeAudio(pcm: ByteArray) {
        if (!encoding) return
        if (!micFeeding) {
            micFeeding = true
            handler.removeCallbacks(audioTick)
            pcmFilled = 0
        }
        var offset = 0
        while (offset < pcm.size) {
            val count = minOf(pcm.size - offset, pcmFrame.size - pcmFilled)
            System.arraycopy(pcm, offset, pcmFrame, pcmFilled, count)
            pcmFilled += count
            offset += count
            if (pcmFilled == pcmFrame.size) {
                sendAudioFrame(pcmFrame)
                pcmFilled = 0
            }
        }
    }

    private fun sendAudioFrame(frame: ByteArray) {
        val info = frameInfo(frame.size, audioFrames * AAC_FRAME * 1_000_000L / SAMPLE_RATE, 0)
        recordController?.recordAudio(ByteBuffer.wrap(frame), info)
        outputs.forEach { it.sendAudio(ByteBuffer.wrap(frame), info) }
        audioFrames++
    }

    private val audioTick = object : Runnable {
        override fun run() {
            sendAudioFrame(ByteArray(96))
            handler.postAtTime(this, encoderStartMs + audioFrames * AAC_FRAME * 1_000L / SAMPLE_RATE)
        }
    }

    private fun frameInfo(size: Int, ptsUs: Long, flags: Int) =
        MediaCodec.BufferInfo().apply { set(0, size, ptsUs, flags) }

    private fun drawPreview() {
        val holder = surfaceView.holder
        val canvas = holder.lockCanvas() ?: return
        canvas.drawColor(if (isFrontCamera) Color.DKGRAY else Color.GRAY)
        holder.unlockCanvasAndPost(canvas)
    }

    private companion object {
        const val FPS = 30L
        const val SAMPLE_RATE = 44_100
        const val AAC_FRAME = 1_024L
    }
}
