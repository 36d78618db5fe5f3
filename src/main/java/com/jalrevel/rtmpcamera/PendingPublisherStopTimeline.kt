/*
 * Holds the state of a pending publisher stop: the session id, the stream list as JSON, two
 * heartbeat bodies and a credential epoch.
 */
package com.jalrevel.rtmpcamera

import org.json.JSONArray

internal data class PendingPublisherStopTimeline(
    val stopSessionId: String,
    val continuingLogicalBroadcast: Boolean,
    val streams: JSONArray,
    val exactHeartbeatBodyJson: String,
    val detachedHeartbeatBodyJson: String,
    val credentialEpoch: Long
) {
    /**
     * Recomputed on every read from non-blank, trimmed target_id values, skipping non-object
     * entries and removing duplicates in first-seen order.
     */
    val targetIds: List<String>
        get() = (0 until streams.length())
            .mapNotNull { index ->
                streams.optJSONObject(index)
                    ?.optString("target_id")
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }
            }
            .distinct()
}
