/*
 * Validates the realtime channel settings read from a JSON container and holds them as an
 * immutable descriptor. parseContainer classifies the container's realtime entry as Missing,
 * Invalid or Valid. parse pulls typed fields out of the raw object, and create checks every value
 * rule, returning null on the first failure; create is the only place the private constructor is
 * called. A disabled descriptor keeps only its enabled flag and heartbeat, with every channel
 * field null. canonicalJson gives a text form, sameChannel compares the fields that identify a
 * channel, and toString hides the key, URL and topic.
 */
package com.jalrevel.rtmpcamera

import java.net.URI
import org.json.JSONObject

class AutoliveRealtimeDescriptor private constructor(
    val enabled: Boolean,
    val fallbackHeartbeatSeconds: Int,
    val transport: String?,
    val url: String?,
    val publishableKey: String?,
    val topic: String?,
    val event: String?,
    val privateChannel: Boolean?,
    val minimumRefreshIntervalSeconds: Int?,
) {
    /**
     * Channel fields are written only when enabled, so a disabled descriptor serializes to just
     * enabled and fallback_heartbeat_seconds.
     */
    fun canonicalJson(): String = JSONObject()
        .put("enabled", enabled)
        .put("fallback_heartbeat_seconds", fallbackHeartbeatSeconds)
        .apply {
            if (enabled) {
                put("transport", transport)
                put("url", url)
                put("publishable_key", publishableKey)
                put("topic", topic)
                put("event", event)
                put("private", privateChannel)
                put("minimum_refresh_interval_seconds", minimumRefreshIntervalSeconds)
            }
        }
        .toString()

    /**
     * Ignores fallbackHeartbeatSeconds and minimumRefreshIntervalSeconds, so descriptors that
     * differ only in those still count as one channel. Two disabled descriptors always match
     * because create nulls their channel fields, and a null other never matches.
     */
    fun sameChannel(other: AutoliveRealtimeDescriptor?): Boolean =
        other != null &&
            enabled == other.enabled &&
            transport == other.transport &&
            url == other.url &&
            publishableKey == other.publishableKey &&
            topic == other.topic &&
            event == other.event &&
            privateChannel == other.privateChannel

    /**
     * Keeps the publishable key, URL and topic out of logs and string output.
     */
    override fun toString(): String = "AutoliveRealtimeDescriptor(enabled=$enabled, sensitive=<redacted>)"

    companion object {
        private val TOPIC_PATTERN = Regex("^autolive-device:[0-9a-fA-F-]{36}$")

        fun parseContainer(container: JSONObject?): AutoliveRealtimeDescriptorUpdate {
            // A null container, or one with no realtime key, is Missing, which is kept apart from
            // a present but unusable entry.
            if (container == null || !container.has("realtime")) {
                return AutoliveRealtimeDescriptorUpdate.Missing
            }
            // A realtime value that is not an object, such as a string or JSON null, gives
            // Invalid.
            val raw = container.optJSONObject("realtime")
                ?: return AutoliveRealtimeDescriptorUpdate.Invalid
            return parse(raw)?.let { AutoliveRealtimeDescriptorUpdate.Valid(it) }
                ?: AutoliveRealtimeDescriptorUpdate.Invalid
        }

        fun parse(raw: JSONObject): AutoliveRealtimeDescriptor? {
            // enabled must be a real JSON boolean, so the string "true" is rejected. A numeric
            // heartbeat is truncated, so 30.0 reads as 30.
            val enabled = raw.opt("enabled") as? Boolean ?: return null
            val fallback = (raw.opt("fallback_heartbeat_seconds") as? Number)?.toInt() ?: return null
            // Text fields pass through textOrNull, so blank or "null" text arrives as null. A
            // non-boolean private value or a non-numeric interval also becomes null, which create
            // rejects for an enabled descriptor.
            return create(
                enabled = enabled,
                fallbackHeartbeatSeconds = fallback,
                transport = raw.textOrNull("transport"),
                url = raw.textOrNull("url"),
                publishableKey = raw.textOrNull("publishable_key"),
                topic = raw.textOrNull("topic"),
                event = raw.textOrNull("event"),
                privateChannel = raw.opt("private") as? Boolean,
                minimumRefreshIntervalSeconds = (raw.opt("minimum_refresh_interval_seconds") as? Number)?.toInt(),
            )
        }

        fun create(
            enabled: Boolean,
            fallbackHeartbeatSeconds: Int,
            transport: String? = null,
            url: String? = null,
            publishableKey: String? = null,
            topic: String? = null,
            event: String? = null,
            privateChannel: Boolean? = null,
            minimumRefreshIntervalSeconds: Int? = null,
        ): AutoliveRealtimeDescriptor? {
            // The heartbeat must be exactly 30, and this is checked before enabled, so even a
            // disabled descriptor with 29 is refused.
            if (fallbackHeartbeatSeconds != 30) return null
            // Channel fields passed in for a disabled descriptor are discarded without being
            // validated.
            if (!enabled) {
                return AutoliveRealtimeDescriptor(
                    enabled = false,
                    fallbackHeartbeatSeconds = fallbackHeartbeatSeconds,
                    transport = null,
                    url = null,
                    publishableKey = null,
                    topic = null,
                    event = null,
                    privateChannel = null,
                    minimumRefreshIntervalSeconds = null,
                )
            }
            // A null url becomes the empty string, which parses with no scheme and fails the next
            // check. A malformed url makes URI throw, which returns null.
            val parsedUrl = runCatching { URI(url.orEmpty()) }.getOrNull() ?: return null
            if (parsedUrl.scheme !in setOf("https", "http") || parsedUrl.host.isNullOrBlank() || parsedUrl.userInfo != null) {
                return null
            }
            // Each channel field must hold its one accepted value. The key length range is
            // inclusive, so 20 and 512 pass and 19 fails. TOPIC_PATTERN checks only for 36 hex
            // digits or hyphens after the prefix, not how they are grouped.
            if (
                transport != "supabase_broadcast_v1" ||
                publishableKey == null ||
                publishableKey.length !in 20..512 ||
                topic == null ||
                !TOPIC_PATTERN.matches(topic) ||
                event != "wake" ||
                privateChannel != false ||
                minimumRefreshIntervalSeconds != 2
            ) {
                return null
            }
            return AutoliveRealtimeDescriptor(
                enabled = true,
                fallbackHeartbeatSeconds = fallbackHeartbeatSeconds,
                transport = transport,
                url = parsedUrl.toString().trimEnd('/'),
                publishableKey = publishableKey,
                topic = topic,
                event = event,
                privateChannel = privateChannel,
                minimumRefreshIntervalSeconds = minimumRefreshIntervalSeconds,
            )
        }
    }
}
