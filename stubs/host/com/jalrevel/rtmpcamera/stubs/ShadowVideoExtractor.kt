/*
 * Stands in for the platform's MP4 demuxer (MediaExtractor). Robolectric's own shadow hands out
 * sample bytes with no times or key frames, so no clip can be cut from it. A run registers each
 * video, by file path or content uri, as its format and frames; frames follow each other at the
 * format's frame rate with a key frame every second. The extractor reads them in order, tells
 * each frame's time and flags, and seeks to the key frame at or before a time.
 */
package com.jalrevel.rtmpcamera.stubs

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import java.io.IOException
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(MediaExtractor::class)
class ShadowVideoExtractor {
    private class Video(val format: MediaFormat, val frames: List<ByteArray>) {
        val rate = format.getInteger(MediaFormat.KEY_FRAME_RATE)
    }

    private var video: Video? = null
    private var index = 0

    @Implementation
    protected fun setDataSource(path: String) = open(path)

    @Implementation
    protected fun setDataSource(context: Context, uri: Uri, headers: Map<String, String>?) = open(uri.toString())

    private fun open(source: String) {
        video = videos[source] ?: throw IOException("No video at $source")
    }

    @Implementation
    protected fun getTrackCount() = if (video == null) 0 else 1

    @Implementation
    protected fun getTrackFormat(track: Int) = MediaFormat(video!!.format)

    @Implementation
    protected fun selectTrack(track: Int) = Unit

    @Implementation
    protected fun seekTo(timeUs: Long, mode: Int) {
        val v = video!!
        index = (timeUs * v.rate / 1_000_000L).toInt().coerceIn(0, v.frames.size) / v.rate * v.rate
    }

    @Implementation
    protected fun readSampleData(buffer: ByteBuffer, offset: Int): Int {
        val frame = video!!.frames.getOrNull(index) ?: return -1
        buffer.position(offset)
        buffer.put(frame)
        return frame.size
    }

    @Implementation
    protected fun getSampleTime(): Long = video!!.let { if (index < it.frames.size) index * 1_000_000L / it.rate else -1L }

    @Implementation
    protected fun getSampleFlags() = if (index % video!!.rate == 0) MediaExtractor.SAMPLE_FLAG_SYNC else 0

    @Implementation
    protected fun advance() = ++index < video!!.frames.size

    companion object {
        private val videos = HashMap<String, Video>()

        /** Registers a video at a file path or content uri. */
        fun addVideo(source: String, format: MediaFormat, frames: List<ByteArray>) {
            videos[source] = Video(format, frames)
        }
    }
}
