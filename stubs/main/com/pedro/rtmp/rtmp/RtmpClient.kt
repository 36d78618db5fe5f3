/*
 * Stand-in for the streaming library's RTMP output (com.pedro, not served by any registry here): a
 * TCP connection to the url's host and port (1935 when none, 443 for rtmps, over TLS). A server
 * that closes its side is noticed at once as a lost connection.
 */
package com.pedro.rtmp.rtmp

import com.pedro.common.ConnectChecker
import com.pedro.common.StreamClient
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SSLSocketFactory

class RtmpClient(connectChecker: ConnectChecker) : StreamClient(connectChecker) {
    override fun open(uri: URI): Transport {
        val secure = uri.scheme.equals("rtmps", true)
        val port = if (uri.port > 0) uri.port else if (secure) 443 else 1935
        val plain = Socket().apply { connect(InetSocketAddress(uri.host, port), CONNECT_TIMEOUT_MS) }
        val socket = if (secure) {
            (SSLSocketFactory.getDefault() as SSLSocketFactory).createSocket(plain, uri.host, port, true)
        } else {
            plain
        }
        val closed = AtomicBoolean(false)
        // What the server sends is not read; the end of its stream is the loss.
        Thread({
            val input = socket.getInputStream()
            val buffer = ByteArray(512)
            while (runCatching { input.read(buffer) }.getOrDefault(-1) >= 0) Unit
            closed.set(true)
        }, "rtmp-reader").apply { isDaemon = true }.start()
        val out = socket.getOutputStream()
        return object : Transport {
            override fun send(bytes: ByteArray) {
                if (closed.get()) throw IOException("Connection closed by server")
                out.write(bytes)
            }

            override fun close() {
                runCatching { socket.close() }
            }
        }
    }

    private companion object {
        const val CONNECT_TIMEOUT_MS = 5_000
    }
}
