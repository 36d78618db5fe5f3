/*
 * Wraps one UDP stream socket that is built once with a fixed packet size of 188 and the given
 * socket and UDP types. Connect, close, the connection checks and reads are passed straight
 * through to it, and each MpegTsPacket's buffer is written as a single send.
 */
package com.pedro.udp.utils

import com.pedro.common.socket.base.SocketType
import com.pedro.common.socket.base.StreamSocket
import com.pedro.common.socket.base.UdpStreamSocket
import com.pedro.common.socket.base.UdpType
import com.pedro.srt.mpeg2ts.MpegTsPacket

/**
 * For simply and wrap UdpStreamSocket
 */
class UdpSocket(
  type: SocketType,
  host: String,
  udpType: UdpType,
  port: Int,
  timeout: Long,
) {

  private val socket: UdpStreamSocket =
    StreamSocket.createUdpSocket(type, host, port, timeout, packetSize = 188, type = udpType)

  suspend fun connect() {
    socket.connect()
  }

  suspend fun close() {
    socket.close()
  }

  suspend fun isConnected(): Boolean {
    return socket.isConnected()
  }

  fun isReachable(): Boolean {
    return socket.isReachable()
  }

  /**
   * The returned count is the buffer's length, not a byte count reported back by the socket.
   */
  suspend fun write(mpegTsPacket: MpegTsPacket): Int {
    val buffer = mpegTsPacket.buffer
    socket.write(buffer)
    return buffer.size
  }

  suspend fun readBuffer(): ByteArray {
    return socket.read()
  }
}
