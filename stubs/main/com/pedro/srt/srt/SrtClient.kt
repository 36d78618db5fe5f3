/*
 * Stand-in for the streaming library's SRT output (com.pedro, not served by any registry here):
 * UDP datagrams of at most 1316 bytes to the url's host and port. A port that refuses them (an
 * ICMP "port unreachable") is noticed as a lost connection.
 */
package com.pedro.srt.srt

import com.pedro.common.ConnectChecker
import com.pedro.common.StreamClient
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.atomic.AtomicBoolean

class SrtClient(connectChecker: ConnectChecker) : StreamClient(connectChecker) {
    override fun open(uri: URI): Transport {
        if (uri.port <= 0) throw IOException("SRT url needs a port")
        val socket = DatagramSocket().apply { connect(InetSocketAddress(uri.host, uri.port)) }
        val refused = AtomicBoolean(false)
        Thread({
            val packet = DatagramPacket(ByteArray(1500), 1500)
            while (!socket.isClosed) {
                try {
                    socket.receive(packet)
                } catch (e: IOException) {
                    refused.set(!socket.isClosed)
                    break
                }
            }
        }, "srt-reader").apply { isDaemon = true }.start()
        return object : Transport {
            override fun send(bytes: ByteArray) {
                if (refused.get()) throw IOException("SRT peer unreachable")
                var offset = 0
                do {
                    val size = minOf(MAX_PAYLOAD, bytes.size - offset)
                    socket.send(DatagramPacket(bytes, offset, size))
                    offset += size
                } while (offset < bytes.size)
            }

            override fun close() = socket.close()
        }
    }

    private companion object {
        const val MAX_PAYLOAD = 1316
    }
}
