/*
 * Re-encodes the recorded stretches of one match into a single MP4 with an overlay drawn on every
 * frame. Each part's video is demuxed and decoded to YUV 4:2:0 buffers, the overlay bitmap is
 * blended into each frame, and the frames go through one H.264 encoder into one muxer, their times
 * running on from part to part. A frame's camera clock is its segment's wall start plus its offset
 * in the segment; its referee clock adds the server clock offset.
 */
package com.jalrevel.rtmpcamera

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer

class OfflineMatchExporter(private val context: Context) {

    interface ExportOverlay {
        /** Where the overlay goes on a frame: left, top, width and height in pixels. */
        fun placement(videoWidth: Int, videoHeight: Int): IntArray

        /** The overlay for a frame at these clocks, or null when it is unchanged since the last one. */
        fun frame(refereeClockMs: Long, cameraClockMs: Long): Bitmap?
    }

    /**
     * Writes [parts] of [session], in order, into [output]. Blocks until done; the output is
     * deleted when the export fails.
     */
    fun export(
        session: OfflineRecordingSession,
        parts: List<OfflineClipPart>,
        clockOffsetMs: Long,
        overlay: ExportOverlay,
        output: File,
    ) {
        val muxer = MediaMuxer(output.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        var encoder: MediaCodec? = null
        var muxerTrack = -1
        var width = 0
        var height = 0
        var planar = false
        var frame = ByteArray(0)
        // The last bitmap the overlay handed out, kept as pixels because the overlay reuses it.
        var overlayPixels: IntArray? = null
        var place = IntArray(4)
        // Output time of the current part's start: the lengths of the parts before it.
        var baseUs = 0L
        val encoded = MediaCodec.BufferInfo()
        val decoded = MediaCodec.BufferInfo()

        fun drain(endOfStream: Boolean) {
            val codec = encoder ?: return
            while (true) {
                val index = codec.dequeueOutputBuffer(encoded, if (endOfStream) TIMEOUT_US else 0)
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    muxerTrack = muxer.addTrack(codec.outputFormat)
                    muxer.start()
                } else if (index >= 0) {
                    if (encoded.size > 0 && encoded.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                        muxer.writeSampleData(muxerTrack, codec.getOutputBuffer(index)!!, encoded)
                    }
                    codec.releaseOutputBuffer(index, false)
                    if (encoded.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) return
                } else if (!endOfStream) {
                    return
                }
            }
        }

        fun encode(timeUs: Long, flags: Int) {
            val codec = encoder!!
            var index: Int
            // Input buffers come back only as output is taken, so drain while waiting for one.
            while (codec.dequeueInputBuffer(TIMEOUT_US).also { index = it } < 0) drain(false)
            val size = if (flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) 0 else frame.size
            codec.getInputBuffer(index)!!.apply { clear(); put(frame, 0, size) }
            codec.queueInputBuffer(index, 0, size, timeUs, flags)
        }

        try {
            for (part in parts) {
                val segment = part.segment
                val extractor = MediaExtractor()
                if (segment.sourceUri != null) {
                    extractor.setDataSource(context, Uri.parse(segment.sourceUri), null)
                } else {
                    extractor.setDataSource(session.file(segment).path)
                }
                val track = (0 until extractor.trackCount).firstOrNull {
                    extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME).orEmpty().startsWith("video/")
                } ?: throw IOException("Không có hình trong ${segment.fileName}")
                val format = extractor.getTrackFormat(track)
                extractor.selectTrack(track)
                extractor.seekTo(part.fromUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
                val decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
                format.setInteger(
                    MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible,
                )
                decoder.configure(format, null, null, 0)
                decoder.start()
                try {
                    var inputDone = false
                    while (true) {
                        if (!inputDone) {
                            val index = decoder.dequeueInputBuffer(TIMEOUT_US)
                            if (index >= 0) {
                                val size = extractor.readSampleData(decoder.getInputBuffer(index)!!, 0)
                                val timeUs = extractor.sampleTime
                                if (size < 0 || timeUs > part.toUs) {
                                    decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                    inputDone = true
                                } else {
                                    decoder.queueInputBuffer(index, 0, size, timeUs, 0)
                                    extractor.advance()
                                }
                            }
                        }
                        val index = decoder.dequeueOutputBuffer(decoded, TIMEOUT_US)
                        if (index < 0) continue
                        val timeUs = decoded.presentationTimeUs
                        // Frames decoded from the key frame before the part's start are dropped.
                        if (decoded.size > 0 && timeUs in part.fromUs..part.toUs) {
                            val layout = decoder.outputFormat
                            val w = layout.getInteger(MediaFormat.KEY_WIDTH)
                            val h = layout.getInteger(MediaFormat.KEY_HEIGHT)
                            if (encoder == null) {
                                width = w
                                height = h
                                // Planar (I420) stays planar; every other 4:2:0 layout is taken as NV12.
                                planar = layout.getInteger(MediaFormat.KEY_COLOR_FORMAT) in PLANAR
                                frame = ByteArray(w * h * 3 / 2)
                                encoder = startEncoder(w, h, planar)
                            } else if (w != width || h != height) {
                                throw IOException("Các đoạn ghi khác cỡ khung hình")
                            }
                            copyFrame(
                                decoder.getOutputBuffer(index)!!, frame, w, h,
                                layout.intOr(MediaFormat.KEY_STRIDE, w), layout.intOr(MediaFormat.KEY_SLICE_HEIGHT, h),
                                planar,
                            )
                            val cameraClockMs = segment.wallStartMs + timeUs / 1_000
                            overlay.frame(cameraClockMs + clockOffsetMs, cameraClockMs)?.let { bitmap ->
                                place = overlay.placement(w, h)
                                val scaled = if (bitmap.width == place[2] && bitmap.height == place[3]) bitmap
                                else Bitmap.createScaledBitmap(bitmap, place[2], place[3], true)
                                overlayPixels = IntArray(place[2] * place[3]).also {
                                    scaled.getPixels(it, 0, place[2], 0, 0, place[2], place[3])
                                }
                            }
                            overlayPixels?.let { blend(frame, w, h, planar, it, place) }
                            encode(baseUs + timeUs - part.fromUs, 0)
                            drain(false)
                        }
                        decoder.releaseOutputBuffer(index, false)
                        if (decoded.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
                    }
                } finally {
                    decoder.stop()
                    decoder.release()
                    extractor.release()
                }
                baseUs += part.toUs - part.fromUs
            }
            if (encoder == null) throw IOException("Không có khung hình nào trong đoạn đã ghi")
            encode(baseUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            drain(true)
            muxer.stop()
        } catch (e: Exception) {
            output.delete()
            throw e
        } finally {
            encoder?.release()
            muxer.release()
        }
    }

    private fun startEncoder(width: Int, height: Int, planar: Boolean): MediaCodec {
        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height).apply {
            setInteger(
                MediaFormat.KEY_COLOR_FORMAT,
                if (planar) MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
                else MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar,
            )
            setInteger(MediaFormat.KEY_BIT_RATE, width * height * 4)
            // A rate-control hint only: each frame keeps its own time.
            setInteger(MediaFormat.KEY_FRAME_RATE, 30)
            setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
        }
        return MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC).apply {
            configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            start()
        }
    }

    private companion object {
        const val TIMEOUT_US = 10_000L
        val PLANAR = setOf(
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar,
        )

        fun MediaFormat.intOr(key: String, fallback: Int) = if (containsKey(key)) getInteger(key) else fallback

        /** Copies a decoded frame, whose rows may be padded to [stride] and [slice], into a packed one. */
        fun copyFrame(src: ByteBuffer, dst: ByteArray, w: Int, h: Int, stride: Int, slice: Int, planar: Boolean) {
            val base = src.position()
            fun rows(from: Int, step: Int, count: Int, length: Int, to: Int) {
                for (row in 0 until count) {
                    src.position(from + row * step)
                    src.get(dst, to + row * length, length)
                }
            }
            rows(base, stride, h, w, 0)
            val chroma = base + stride * slice
            if (planar) {
                rows(chroma, stride / 2, h / 2, w / 2, w * h)
                rows(chroma + stride / 2 * (slice / 2), stride / 2, h / 2, w / 2, w * h * 5 / 4)
            } else {
                rows(chroma, stride, h / 2, w, w * h)
            }
        }

        /** Blends ARGB [pixels] into a packed YUV 4:2:0 frame at [place] (left, top, width, height). */
        fun blend(frame: ByteArray, w: Int, h: Int, planar: Boolean, pixels: IntArray, place: IntArray) {
            val (left, top, pw, ph) = place
            for (y in maxOf(0, -top) until minOf(ph, h - top)) {
                for (x in maxOf(0, -left) until minOf(pw, w - left)) {
                    val argb = pixels[y * pw + x]
                    val a = argb ushr 24
                    if (a == 0) continue
                    val r = argb shr 16 and 0xFF
                    val g = argb shr 8 and 0xFF
                    val b = argb and 0xFF
                    val fx = left + x
                    val fy = top + y
                    fun mix(i: Int, v: Int) {
                        frame[i] = (((v * a) + (frame[i].toInt() and 0xFF) * (255 - a)) / 255).toByte()
                    }
                    mix(fy * w + fx, ((66 * r + 129 * g + 25 * b + 128) shr 8) + 16)
                    // One chroma sample covers 2×2 pixels; the top-left pixel sets it.
                    if (fx % 2 == 0 && fy % 2 == 0) {
                        val u = ((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128
                        val v = ((112 * r - 94 * g - 18 * b + 128) shr 8) + 128
                        if (planar) {
                            val i = w * h + fy / 2 * (w / 2) + fx / 2
                            mix(i, u)
                            mix(i + w * h / 4, v)
                        } else {
                            val i = w * h + fy / 2 * w + fx
                            mix(i, u)
                            mix(i + 1, v)
                        }
                    }
                }
            }
        }
    }
}
