/*
 * Parses a device wake message and decides whether it can be skipped. parse returns null unless
 * the type is autolive_device_wake, wake_id is a UUID and at least one non-blank reason remains.
 * isStaleConfigOnly compares the wake's revision with the highest one already applied.
 */
package com.jalrevel.rtmpcamera

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

data class AutoliveRealtimeWake(
    val wakeId: String,
    val reasons: Set<String>,
    val configRevision: Long?,
    val occurredAt: String?,
) {
    /**
     * True only when config_changed is the sole reason and both revisions are known. Revision 7
     * against applied 9 is stale, but any extra reason or a null revision gives false.
     */
    fun isStaleConfigOnly(highestFullyAppliedRevision: Long?): Boolean =
        reasons == setOf("config_changed") &&
            configRevision != null &&
            highestFullyAppliedRevision != null &&
            configRevision <= highestFullyAppliedRevision

    companion object {
        fun parse(raw: JSONObject): AutoliveRealtimeWake? {
            if (raw.optString("type") != "autolive_device_wake") return null
            val wakeId = raw.optString("wake_id").trim()
            runCatching { UUID.fromString(wakeId) }.getOrElse { return null }
            val reasonsArray = raw.optJSONArray("reasons") ?: JSONArray()
            val reasons = buildSet {
                for (index in 0 until reasonsArray.length()) {
                    val value = reasonsArray.optString(index).trim()
                    if (value.isNotBlank()) add(value)
                }
            }
            if (reasons.isEmpty()) return null
            // A number is truncated to Long and a numeric string is parsed, so "12" gives 12.
            // Anything else leaves the revision null rather than rejecting the wake.
            val configRevision =
                when (val rawRevision = raw.opt("config_revision")) {
                    null -> null
                    is Number -> rawRevision.toLong()
                    is String -> rawRevision.toLongOrNull()
                    else -> null
                }
            return AutoliveRealtimeWake(
                wakeId = wakeId,
                reasons = reasons,
                configRevision = configRevision,
                occurredAt = raw.optString("occurred_at").trim().ifBlank { null },
            )
        }
    }
}
