/*
 * Takes encoded video and audio samples from encoder callbacks and writes them into a chain of MP4
 * files, one MediaMuxer at a time. startRecord only arms the controller. recordVideo opens a
 * segment on the first keyframe once the needed formats are known, rotates at the first keyframe
 * past segmentDurationUs, and writes samples rebased to the segment start. recordAudio only
 * appends to an already open segment. All state except the codec fields is guarded by lock. Any
 * storage or muxer failure discards the current file and moves status to STOPPED.
 */
package com.jalrevel.rtmpcamera

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import android.util.Log
import com.pedro.common.AudioCodec
import com.pedro.common.VideoCodec
import com.pedro.library.base.recording.RecordController
import java.io.File
import java.io.FileDescriptor
import java.io.IOException
import java.nio.ByteBuffer

// Writes encoded video and audio buffers into time-segmented MP4 files.
// Segments always cut at a video keyframe; each completed segment is reported
// through [onSegmentClosed].
class SegmentedMp4RecordController(
  private val nextSegmentFile: () -> File,
  private val onSegmentClosed: (file: File, wallStartMs: Long, durationMs: Long) -> Unit,
  private val segmentDurationUs: Long = DEFAULT_SEGMENT_US,
  private val wallClock: () -> Long = { System.currentTimeMillis() },
) : RecordController {

  private val lock = Any()
  private var listener: RecordController.Listener? = null
  private var requestKeyFrame: RecordController.RequestKeyFrame? = null
  private var status = RecordController.Status.STOPPED
  private var tracks = RecordController.RecordTracks.ALL
  private var videoCodec = VideoCodec.H264
  private var audioCodec = AudioCodec.AAC
  private var videoFormat: MediaFormat? = null
  private var audioFormat: MediaFormat? = null

  private var muxer: MediaMuxer? = null
  private var muxerFile: File? = null
  private var videoTrack = -1
  private var audioTrack = -1
  // Presentation time of the keyframe that opened the segment; subtracted from every sample so
  // each file starts at zero.
  private var segmentStartPtsUs = 0L
  private var segmentWallStartMs = 0L
  // -1 means nothing written in this segment yet; these drive the increasing-PTS filter and the
  // segment duration.
  private var lastVideoPtsUs = -1L
  private var lastAudioPtsUs = -1L
  // Limits a pending rotation to one keyframe request instead of one per frame.
  private var rotationKeyFrameRequested = false
  // One reused carrier for every sample write.
  private val writeInfo = MediaCodec.BufferInfo()

  override fun startRecord(
    path: String,
    listener: RecordController.Listener?,
    tracks: RecordController.RecordTracks,
  ) {
    synchronized(lock) {
      this.listener = listener
      this.tracks = tracks
      status = RecordController.Status.STARTED
    }
    // The listener and keyframe request are called after lock is released.
    listener?.onStatusChange(RecordController.Status.STARTED)
    // Ask the encoder for a fresh keyframe so the first segment starts fast.
    requestKeyFrame?.onRequestKeyFrame()
  }

  @Throws(IOException::class)
  override fun startRecord(
    fd: FileDescriptor,
    listener: RecordController.Listener?,
    tracks: RecordController.RecordTracks,
  ) {
    // Always throws, since segments need fresh files from nextSegmentFile.
    throw IOException("Segmented recording needs a directory, not a file descriptor")
  }

  override fun stopRecord() {
    val callback = synchronized(lock) {
      // Finalizes and reports the open segment before the status becomes STOPPED.
      closeSegmentLocked()
      status = RecordController.Status.STOPPED
      rotationKeyFrameRequested = false
      listener
    }
    callback?.onStatusChange(RecordController.Status.STOPPED)
  }

  override fun pauseRecord() {
    // Ignored: MediaMuxer has no pause.
  }

  override fun resumeRecord() {
  }

  override fun recordVideo(buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
    var enteredRecording = false
    synchronized(lock) {
      if (!acceptingLocked()) return
      if (tracks == RecordController.RecordTracks.AUDIO) return
      // Codec-config buffers are skipped; the muxer track is built from the format passed to
      // setVideoFormat.
      if (info.size <= 0 || info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) return
      val isKeyFrame = info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0

      // Cut exclusively at keyframes: the tick at or after the boundary
      // requests a keyframe ASAP and the frames of this tick stay in the
      // closing file.
      if (muxer != null && info.presentationTimeUs - segmentStartPtsUs >= segmentDurationUs) {
        // With the default 300 s, a segment opened at PTS 10,000,000 closes at the first keyframe
        // with PTS of at least 310,000,000.
        if (isKeyFrame) {
          closeSegmentLocked()
        } else if (!rotationKeyFrameRequested) {
          rotationKeyFrameRequested = true
          requestKeyFrame?.onRequestKeyFrame()
        }
      }
      // After a rotation muxer is null, so the same keyframe that closed the old file opens the
      // next one.
      if (muxer == null) {
        // Open on the first keyframe; re-request until the encoder emits one.
        if (!isKeyFrame) {
          requestKeyFrame?.onRequestKeyFrame()
          return
        }
        val neededAudio = tracks == RecordController.RecordTracks.ALL
        // Until the needed formats arrive, keyframes are dropped without another request.
        if (videoFormat == null || (neededAudio && audioFormat == null)) return
        openSegmentLocked(info.presentationTimeUs)
        // The open failed, and failLocked has already stopped recording.
        if (muxer == null) return
        // Status is STARTED only before the first segment, so RECORDING is announced once per
        // start.
        if (status == RecordController.Status.STARTED) {
          status = RecordController.Status.RECORDING
          enteredRecording = true
        }
      }
      // Non-increasing video timestamps are dropped, since the muxer needs them to rise within a
      // track.
      if (info.presentationTimeUs <= lastVideoPtsUs) return
      writeLocked(videoTrack, buffer, info)
      lastVideoPtsUs = info.presentationTimeUs
    }
    if (enteredRecording) listener?.onStatusChange(RecordController.Status.RECORDING)
  }

  override fun recordAudio(buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
    synchronized(lock) {
      if (!acceptingLocked()) return
      // Audio arriving before the first keyframe opens a segment is discarded.
      if (muxer == null) return
      // audioTrack is -1 when audio was not added to this segment, so all audio is dropped.
      if (audioTrack < 0 || info.size <= 0 || info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) return
      // Trailing audio older than the fresh segment start would precede the
      // keyframe — drop it instead of writing negative presentation times.
      if (info.presentationTimeUs < segmentStartPtsUs) return
      if (info.presentationTimeUs <= lastAudioPtsUs) return
      writeLocked(audioTrack, buffer, info)
      lastAudioPtsUs = info.presentationTimeUs
    }
  }

  override fun setVideoFormat(videoFormat: MediaFormat) {
    synchronized(lock) { this.videoFormat = videoFormat }
  }

  override fun setAudioFormat(audioFormat: MediaFormat) {
    synchronized(lock) { this.audioFormat = audioFormat }
  }

  override fun resetFormats() {
    // Only affects the next segment open, which then waits for new formats; an open muxer keeps
    // its tracks.
    synchronized(lock) {
      videoFormat = null
      audioFormat = null
    }
  }

  override fun isRunning(): Boolean = synchronized(lock) { acceptingLocked() }

  override fun isRecording(): Boolean = synchronized(lock) {
    status == RecordController.Status.RECORDING
  }

  override fun getStatus(): RecordController.Status = synchronized(lock) { status }

  override fun setVideoCodec(videoCodec: VideoCodec) {
    // Codec fields are written without lock.
    this.videoCodec = videoCodec
  }

  override fun setAudioCodec(audioCodec: AudioCodec) {
    this.audioCodec = audioCodec
  }

  override fun getVideoCodec(): VideoCodec = videoCodec

  override fun getAudioCodec(): AudioCodec = audioCodec

  override fun updateInfo(videoCodec: VideoCodec, audioCodec: AudioCodec) {
    this.videoCodec = videoCodec
    this.audioCodec = audioCodec
  }

  override fun setRequestKeyFrame(requestKeyFrame: RecordController.RequestKeyFrame?) {
    this.requestKeyFrame = requestKeyFrame
  }

  private fun acceptingLocked(): Boolean =
    status == RecordController.Status.STARTED || status == RecordController.Status.RECORDING

  private fun openSegmentLocked(firstPtsUs: Long) {
    val file = try {
      // nextSegmentFile runs while lock is held.
      nextSegmentFile()
    } catch (error: Throwable) {
      // Never let a storage failure escape into the video-callback thread —
      // fail recording and make the cause visible instead.
      failLocked(if (error is Exception) error else IOException(error))
      return
    }
    var newMuxer: MediaMuxer? = null
    try {
      newMuxer = MediaMuxer(file.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
      // recordVideo has checked videoFormat for null before calling.
      videoTrack = newMuxer.addTrack(videoFormat!!)
      audioTrack = if (audioFormat != null && tracks == RecordController.RecordTracks.ALL) {
        newMuxer.addTrack(audioFormat!!)
      } else {
        -1
      }
      newMuxer.start()
      muxer = newMuxer
      muxerFile = file
      segmentStartPtsUs = firstPtsUs
      // The reported start comes from the wall clock at open time, not from the sample timestamps.
      segmentWallStartMs = wallClock()
      lastVideoPtsUs = -1L
      lastAudioPtsUs = -1L
      rotationKeyFrameRequested = false
    } catch (error: Exception) {
      // Releases the muxer that never became the field and removes the file it may have created.
      runCatching { newMuxer?.release() }
      file.delete()
      failLocked(error)
    }
  }

  private fun writeLocked(track: Int, buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
    // A prior write may have failed inside this same callback burst — never
    // hand the muxer a stopped/released instance.
    val target = muxer ?: return
    // Example: a sample at 310,040,000 in a segment starting at 310,000,000 is written at 40,000.
    writeInfo.set(
      info.offset, info.size, info.presentationTimeUs - segmentStartPtsUs, info.flags
    )
    try {
      target.writeSampleData(track, buffer, writeInfo)
    } catch (error: Exception) {
      // failLocked clears muxer, so later writes in the same burst return early.
      failLocked(error)
    }
  }

  // Finalizes the open segment and reports it; a segment that could not be
  // finalized or holds no duration is deleted instead.
  private fun closeSegmentLocked() {
    val target = muxer ?: return
    val file = muxerFile
    // Duration runs to the later of the last video and audio timestamps written.
    val lastPtsUs = maxOf(lastVideoPtsUs, lastAudioPtsUs)
    // Cleared before stop so a throwing stop leaves no open muxer behind.
    muxer = null
    muxerFile = null
    var finalized = true
    try {
      target.stop()
    } catch (error: Exception) {
      finalized = false
      Log.e(TAG, "Unable to finalize recording segment", error)
    } finally {
      // Failures while releasing are ignored.
      try {
        target.release()
      } catch (ignored: Throwable) {
      }
    }
    if (file == null) return
    // Example: start 10,000,000 and last sample 309,966,000 give 299,966 ms; a segment with
    // nothing written has both at -1, gets 0 and is deleted.
    val durationMs = if (lastPtsUs >= segmentStartPtsUs) {
      (lastPtsUs - segmentStartPtsUs) / 1_000
    } else {
      0L
    }
    if (finalized && durationMs > 0) {
      try {
        // Callback errors are logged so they cannot break recording.
        onSegmentClosed(file, segmentWallStartMs, durationMs)
      } catch (error: Throwable) {
        Log.e(TAG, "Recording segment callback failed", error)
      }
    } else {
      file.delete()
    }
  }

  private fun failLocked(error: Exception) {
    Log.e(TAG, "Offline recording failed", error)
    val target = muxer
    muxer = null
    // The unfinished segment file is deleted rather than reported.
    muxerFile?.delete()
    muxerFile = null
    try {
      target?.release()
    } catch (ignored: Throwable) {
    }
    status = RecordController.Status.STOPPED
    // onError runs while lock is still held.
    listener?.onError(error)
  }

  companion object {
    private const val TAG = "OfflineRecording"
    const val DEFAULT_SEGMENT_US = 300_000_000L // 5 minutes
  }
}
