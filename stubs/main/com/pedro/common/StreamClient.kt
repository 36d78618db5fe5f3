/*
 * Stand-in for the common part of the streaming library's outputs (com.pedro, not served by any
 * registry here): one connection to a server that the stream's encoders feed. Connecting, sending
 * and noticing a loss run on the output's own thread; the callback hears of each. It counts the
 * bytes and frames it has actually sent. The protocol's own handshake and framing are left out:
 * each frame goes out as its bytes.
 */
package com.pedro.common

import android.media.MediaCodec
import java.io.IOException
import java.net.URI
import java.nio.ByteBuffer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

abstract class StreamClient(private val connectChecker: ConnectChecker) {
    /** An open connection of the protocol. */
    protected interface Transport {
        @Throws(IOException::class)
        fun send(bytes: ByteArray)

        fun close()
    }

    private class Packet(val video: Boolean, val bytes: ByteArray)

    @Volatile
    var isStreaming = false
        private set
    private val bytes = AtomicLong()
    private val videoFrames = AtomicLong()
    private val audioFrames = AtomicLong()
    val sentBytes: Long get() = bytes.get()
    val sentVideoFrames: Long get() = videoFrames.get()
    val sentAudioFrames: Long get() = audioFrames.get()

    private val queue = LinkedBlockingQueue<Packet>(QUEUE_LIMIT)
    @Volatile private var generation = 0

    @Throws(IOException::class)
    protected abstract fun open(uri: URI): Transport

    fun connect(url: String) {
        val myGeneration = ++generation
        isStreaming = false
        queue.clear()
        Thread({ run(url, myGeneration) }, "stream-client").apply { isDaemon = true }.start()
    }

    fun disconnect() {
        generation++
        isStreaming = false
        queue.clear()
    }

    fun sendVideo(buffer: ByteBuffer, info: MediaCodec.BufferInfo) = enqueue(true, buffer, info)

    fun sendAudio(buffer: ByteBuffer, info: MediaCodec.BufferInfo) = enqueue(false, buffer, info)

    private fun enqueue(video: Boolean, buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
        if (!isStreaming) return
        val bytes = ByteArray(info.size)
        buffer.duplicate().apply { position(info.offset) }.get(bytes)
        // A full queue means the connection is not keeping up: the frame is dropped, as a real
        // output drops frames on a slow link.
        queue.offer(Packet(video, bytes))
    }

    private fun run(url: String, myGeneration: Int) {
        connectChecker.onConnectionStarted(url)
        val transport = try {
            open(URI(url))
        } catch (e: Exception) {
            if (myGeneration == generation) connectChecker.onConnectionFailed(e.message ?: e.javaClass.simpleName)
            return
        }
        try {
            if (myGeneration != generation) return
            isStreaming = true
            connectChecker.onConnectionSuccess()
            while (myGeneration == generation) {
                val packet = queue.poll(100, TimeUnit.MILLISECONDS) ?: continue
                transport.send(packet.bytes)
                bytes.addAndGet(packet.bytes.size.toLong())
                (if (packet.video) videoFrames else audioFrames).incrementAndGet()
            }
        } catch (e: Exception) {
            if (myGeneration == generation) {
                isStreaming = false
                connectChecker.onDisconnect()
            }
        } finally {
            transport.close()
        }
    }

    private companion object {
        const val QUEUE_LIMIT = 300
    }
}
