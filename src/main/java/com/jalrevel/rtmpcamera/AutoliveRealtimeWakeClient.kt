/*
 * Keeps one OkHttp WebSocket open to a Phoenix-style realtime endpoint for the current descriptor,
 * joins its topic, and turns matching messages into wake callbacks on the main thread. Descriptor
 * changes, socket events, heartbeats and reconnect timers are posted to a main-looper Handler,
 * while a lock guards the channel state, current socket and scheduled runnables. Each connection
 * carries the generation taken from the channel state, and callbacks check that generation and the
 * socket's identity before acting, so late events from replaced sockets are dropped. When a socket
 * ends, the state decides whether to reconnect, using backoff delays whose attempt counter resets
 * on any ok reply.
 */
package com.jalrevel.rtmpcamera

import android.os.Handler
import android.os.Looper
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

fun autoliveRealtimeSocketUrl(baseUrl: String, publishableKey: String): HttpUrl? =
  baseUrl.toHttpUrlOrNull()
    ?.newBuilder()
    ?.encodedPath("/realtime/v1/websocket")
    ?.query(null)
    ?.addQueryParameter("apikey", publishableKey)
    ?.addQueryParameter("vsn", "1.0.0")
    ?.build()

class AutoliveRealtimeWakeClient internal constructor(
  private val onWake: (AutoliveRealtimeWake) -> Unit,
) {

  // Public entry points and listener callbacks post here, so released and reconnectAttempt are
  // touched on the main thread; the lock still guards what OkHttp threads read through
  // isCurrentSocket.
  private val handler = Handler(Looper.getMainLooper())
  private val lock = Any()

  private val httpClient =
    OkHttpClient.Builder()
      .connectTimeout(15, TimeUnit.SECONDS)
      .readTimeout(0, TimeUnit.MILLISECONDS)
      .pingInterval(20, TimeUnit.SECONDS)
      .retryOnConnectionFailure(true)
      .build()

  // Hands out generation numbers and tracks the socket claim and reconnect permission; this class
  // calls it only under the lock.
  private val state = AutoliveRealtimeChannelState()
  private var currentSocket: WebSocket? = null
  private var reconnectAttempt = 0
  // Shared by join and heartbeat messages; the first ref sent is "1".
  private var refCounter = 0L
  private var reconnectRunnable: Runnable? = null
  private var phoenixHeartbeatRunnable: Runnable? = null
  private var released = false

  // Any result other than NONE tears down the socket and timers and resets backoff; only OPEN or
  // REPLACE then reconnect, so other update kinds just leave the client disconnected.
  fun updateDescriptor(descriptor: AutoliveRealtimeDescriptor?) {
    handler.post {
      if (released) return@post
      val (channelUpdate, socketToClose) =
        synchronized(lock) {
          val update = state.update(descriptor)
          // The socket is taken under the lock but closed outside it; its later close callbacks no
          // longer match currentSocket and schedule nothing.
          val socketToClose = if (update == AutoliveRealtimeChannelUpdate.NONE) null else currentSocket
          if (update != AutoliveRealtimeChannelUpdate.NONE) {
            currentSocket = null
            reconnectAttempt = 0
            cancelScheduledTasksLocked()
          }
          Pair(update, socketToClose)
        }
      if (channelUpdate == AutoliveRealtimeChannelUpdate.NONE) return@post
      socketToClose?.close(1000, "descriptor_replaced")
      if (
        channelUpdate == AutoliveRealtimeChannelUpdate.OPEN ||
          channelUpdate == AutoliveRealtimeChannelUpdate.REPLACE
      ) {
        connectCurrent()
      }
    }
  }

  fun closeCredential() {
    updateDescriptor(null)
  }

  // Runs once; afterwards every queued callback sees released and returns, and the shut-down
  // dispatcher means this client cannot open new sockets.
  fun release() {
    handler.post {
      if (released) return@post
      released = true
      val socketToClose =
        synchronized(lock) {
          state.update(null)
          cancelScheduledTasksLocked()
          val socket = currentSocket
          currentSocket = null
          socket
        }
      socketToClose?.close(1000, "client_released")
      httpClient.dispatcher.executorService.shutdown()
      httpClient.connectionPool.evictAll()
    }
  }

  private fun connectCurrent() {
    val (generation, descriptor) =
      synchronized(lock) {
        if (released) return@synchronized null
        val current = state.current() ?: return@synchronized null
        // claimSocket gates socket creation for a generation; when it refuses, nothing is opened.
        if (!state.claimSocket(current.first)) return@synchronized null
        current
      } ?: return
    // A descriptor lacking url or key, an invalid URL, or a builder exception yields no request,
    // which is handled like a socket ending, so the reconnect path applies.
    val request =
      runCatching { buildRequest(descriptor) }.getOrNull()
        ?: run {
          onSocketTerminated(generation, null)
          return
        }
    val socket = httpClient.newWebSocket(request, socketListener(generation, descriptor))
    // The descriptor may have changed while the socket was being created.
    val accepted =
      synchronized(lock) {
        // A cancelled late socket reports failure later, but onSocketTerminated then sees a stale
        // generation or socket and does nothing.
        if (released || state.current()?.first != generation) return@synchronized false
        currentSocket = socket
        true
      }
    if (!accepted) socket.cancel()
  }

  private fun buildRequest(descriptor: AutoliveRealtimeDescriptor): Request? {
    val baseUrl = descriptor.url ?: return null
    val key = descriptor.publishableKey ?: return null
    val url =
      autoliveRealtimeSocketUrl(
        baseUrl = baseUrl,
        publishableKey = key,
      ) ?: return null
    // The key is sent as the apikey header and as a bearer token, as well as in the query.
    return Request.Builder()
      .url(url)
      .header("apikey", key)
      .header("Authorization", "Bearer $key")
      .build()
  }

  // OkHttp calls this on its own threads, so every effect is posted to the handler or checked
  // through isCurrentSocket.
  private fun socketListener(
    generation: Long,
    descriptor: AutoliveRealtimeDescriptor,
  ): WebSocketListener =
    object : WebSocketListener() {
      override fun onOpen(webSocket: WebSocket, response: Response) {
        handler.post {
          if (!isCurrentSocket(generation, webSocket)) {
            webSocket.cancel()
            return@post
          }
          // A join that cannot be enqueued cancels the socket and goes through the normal
          // termination path.
          if (!webSocket.send(joinMessage(descriptor))) {
            webSocket.cancel()
            onSocketTerminated(generation, webSocket)
            return@post
          }
          schedulePhoenixHeartbeat(generation, webSocket)
        }
      }

      // JSON parsing runs on the reader thread; an ok phx_reply, for the join or a heartbeat,
      // resets backoff.
      override fun onMessage(webSocket: WebSocket, text: String) {
        val envelope = runCatching { JSONObject(text) }.getOrNull() ?: return
        if (
          envelope.optString("event") == "phx_reply" &&
          envelope.optJSONObject("payload")?.optString("status") == "ok"
        ) {
          handler.post {
            if (isCurrentSocket(generation, webSocket)) reconnectAttempt = 0
          }
          return
        }
        val wake = extractWake(envelope, descriptor) ?: return
        handler.post {
          if (isCurrentSocket(generation, webSocket)) onWake(wake)
        }
      }

      override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
        // Echoing the peer's code completes the close handshake; onClosed follows and handles
        // termination.
        webSocket.close(code, null)
      }

      override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        onSocketTerminated(generation, webSocket)
      }

      override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        onSocketTerminated(generation, webSocket)
      }
    }

  // Joins "realtime:<topic>" with broadcast ack, self-echo, presence and postgres changes off,
  // passing the publishable key as access token.
  private fun joinMessage(descriptor: AutoliveRealtimeDescriptor): String {
    val config =
      JSONObject()
        .put("broadcast", JSONObject().put("ack", false).put("self", false))
        .put("presence", JSONObject().put("enabled", false))
        .put("postgres_changes", JSONArray())
    return JSONObject()
      .put("topic", "realtime:${descriptor.topic}")
      .put("event", "phx_join")
      .put(
        "payload",
        JSONObject()
          .put("config", config)
          .put("access_token", descriptor.publishableKey),
      )
      .put("ref", nextRef())
      .toString()
  }

  private fun extractWake(
    envelope: JSONObject,
    descriptor: AutoliveRealtimeDescriptor,
  ): AutoliveRealtimeWake? {
    val expectedTopic = "realtime:${descriptor.topic}"
    val topic = envelope.optString("topic")
    // Blank topics pass; only a different non-blank topic is rejected.
    if (topic.isNotBlank() && topic != expectedTopic) return null

    val event = envelope.optString("event")
    val payload = envelope.optJSONObject("payload") ?: return null
    // For {"event":"broadcast","payload":{"event":E,"payload":P}} with E equal to descriptor.event
    // the result is P; a top-level event equal to descriptor.event uses payload.payload if
    // present, else payload itself.
    val wakePayload =
      when {
        event == "broadcast" && payload.optString("event") == descriptor.event ->
          payload.optJSONObject("payload")
        event == descriptor.event -> payload.optJSONObject("payload") ?: payload
        else -> null
      } ?: return null
    return AutoliveRealtimeWake.parse(wakePayload)
  }

  // Reposts itself every 25 s while the socket stays current; only one heartbeat is tracked, so
  // scheduling removes the previous one.
  private fun schedulePhoenixHeartbeat(generation: Long, socket: WebSocket) {
    val runnable = object : Runnable {
      override fun run() {
        if (!isCurrentSocket(generation, socket)) return
        val sent =
          socket.send(
            JSONObject()
              .put("topic", "phoenix")
              .put("event", "heartbeat")
              .put("payload", JSONObject())
              .put("ref", nextRef())
              .toString(),
          )
        if (!sent) {
          socket.cancel()
          onSocketTerminated(generation, socket)
          return
        }
        handler.postDelayed(this, PHOENIX_HEARTBEAT_MS)
      }
    }
    synchronized(lock) {
      phoenixHeartbeatRunnable?.let(handler::removeCallbacks)
      phoenixHeartbeatRunnable = runnable
    }
    handler.postDelayed(runnable, PHOENIX_HEARTBEAT_MS)
  }

  // Ignored after release, for a stale generation, or when the given socket is no longer current;
  // a null socket skips the identity check.
  private fun onSocketTerminated(generation: Long, socket: WebSocket?) {
    handler.post {
      val shouldReconnect =
        synchronized(lock) {
          if (released || state.current()?.first != generation) return@synchronized false
          if (socket != null && currentSocket !== socket) return@synchronized false
          currentSocket = null
          phoenixHeartbeatRunnable?.let(handler::removeCallbacks)
          phoenixHeartbeatRunnable = null
          // Short-circuits: reconnect is requested only if the state first releases this
          // generation's socket claim.
          state.releaseSocket(generation) && state.scheduleReconnect(generation)
        }
      if (shouldReconnect) scheduleReconnect(generation)
    }
  }

  private fun scheduleReconnect(generation: Long) {
    // Post-increment means the first delay uses attempt 0; the jitter input lies in [0, 1).
    val delay = AutoliveRealtimeReconnectBackoff.delayMs(reconnectAttempt++, Random.Default.nextDouble())
    val runnable = Runnable {
      val shouldConnect =
        synchronized(lock) {
          reconnectRunnable = null
          // Connects only if not released and the state consumes the pending reconnect for this
          // generation.
          !released && state.consumeReconnect(generation)
        }
      if (shouldConnect) connectCurrent()
    }
    synchronized(lock) {
      reconnectRunnable?.let(handler::removeCallbacks)
      reconnectRunnable = runnable
    }
    handler.postDelayed(runnable, delay)
  }

  private fun isCurrentSocket(generation: Long, socket: WebSocket?): Boolean =
    synchronized(lock) {
      // Identity comparison means a replaced socket never counts as current, even within the same
      // generation.
      !released && state.current()?.first == generation && currentSocket === socket
    }

  private fun nextRef(): String = synchronized(lock) {
    (++refCounter).toString()
  }

  // Caller must hold the lock; removes any pending reconnect and heartbeat posts.
  private fun cancelScheduledTasksLocked() {
    reconnectRunnable?.let(handler::removeCallbacks)
    reconnectRunnable = null
    phoenixHeartbeatRunnable?.let(handler::removeCallbacks)
    phoenixHeartbeatRunnable = null
  }

  companion object {
    private const val PHOENIX_HEARTBEAT_MS = 25_000L
  }
}
