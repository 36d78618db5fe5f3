package com.jalrevel.rtmpcamera

import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/** A TCP listener standing for an RTMP server: it keeps each connection and counts bytes and ends. */
internal class RtmpListener(streamKey: String = "key") : AutoCloseable {
    val socket = ServerSocket(0)
    val connections = CopyOnWriteArrayList<Socket>()
    val bytes = AtomicLong()
    val ended = AtomicInteger()
    // The camera's placeholder frames are zeros: anything else is the microphone's audio.
    val audible = AtomicBoolean()
    val url = "rtmp://localhost:${socket.localPort}/live/$streamKey"
    init {
        Thread {
            while (true) {
                val connection = runCatching { socket.accept() }.getOrNull() ?: break
                connections += connection
                Thread {
                    val buffer = ByteArray(4096)
                    while (true) {
                        val read = runCatching { connection.getInputStream().read(buffer) }.getOrDefault(-1).takeIf { it >= 0 } ?: break
                        bytes.addAndGet(read.toLong())
                        if ((0 until read).any { buffer[it] != 0.toByte() }) audible.set(true)
                    }
                    ended.incrementAndGet()
                }.start()
            }
        }.start()
    }
    override fun close() = socket.close()
}
