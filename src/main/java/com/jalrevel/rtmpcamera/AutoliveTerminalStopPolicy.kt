/*
 * Classifies autolive device responses around a terminal stop heartbeat. It checks whether a
 * payload's command list asks to start or stop live, whether the stop was confirmed, and whether
 * the cached heartbeat must be frozen again. The refreeze check calls the confirmation check
 * first, so a confirmed response never triggers a refreeze.
 */
package com.jalrevel.rtmpcamera

import java.util.Locale
import org.json.JSONObject

private val EXPLICIT_STOP_ACTIONS = setOf("stop_live", "live_stop")

private val EXPLICIT_START_ACTIONS = setOf("start_live", "live_start")

internal fun hasExplicitAutoliveStopCommand(payload: JSONObject?): Boolean =
    hasExplicitAutoliveCommand(payload, EXPLICIT_STOP_ACTIONS)

internal fun hasExplicitAutoliveStartCommand(payload: JSONObject?): Boolean =
    hasExplicitAutoliveCommand(payload, EXPLICIT_START_ACTIONS)

private fun hasExplicitAutoliveCommand(
    payload: JSONObject?,
    acceptedActions: Set<String>
): Boolean {
    // A null payload, a missing or non-array "commands" field, or an empty array all give false.
    val commands = payload?.optJSONArray("commands") ?: return false
    for (index in 0 until commands.length()) {
        val command = commands.opt(index)
        // An object element uses its first non-blank "action", else "type", and any other element
        // is matched by its string form. For example, {"action":" ","type":"STOP_LIVE"} gives
        // "stop_live" and matches.
        val action = when (command) {
            is JSONObject -> sequenceOf("action", "type")
                .map { field -> command.optString(field).trim() }
                .firstOrNull { value -> value.isNotEmpty() }
                .orEmpty()
            else -> command?.toString()?.trim().orEmpty()
        }.lowercase(Locale.US)
        if (action in acceptedActions) {
            return true
        }
    }
    return false
}

/**
 * A stop heartbeat counts as confirmed when the response carries no explicit
 * stop command and either:
 * 1. the heartbeat was accepted normally, or
 * 2. it was ignored as a duplicate whose received and accepted sequences match
 *    while the publisher reports itself inactive and idle.
 */
internal fun isAutoliveTerminalStopHeartbeatConfirmed(
    response: AutoliveDeviceApi.Response
): Boolean {
    if (!response.isSuccessful()) return false
    val payload = response.payload() ?: return false
    // Any explicit stop command rules out confirmation, even when the heartbeat was accepted.
    if (hasExplicitAutoliveStopCommand(payload)) return false

    val ignored = payload.optBoolean("ignored", false)
    val heartbeatOrdering = payload.optJSONObject("heartbeat_ordering")
    // A missing ordering object or a missing "accepted" key counts as accepted. Only "ignored":
    // true or an explicit "accepted": false prevents it.
    val acceptedNormally = !ignored && (
        heartbeatOrdering == null ||
            !heartbeatOrdering.has("accepted") ||
            heartbeatOrdering.optBoolean("accepted", true)
        )

    if (acceptedNormally) return true

    // Both sequences must parse as positive longs. So "received_sequence":"7" with
    // "accepted_sequence":7 passes, while 0, a negative or a missing value fails.
    val duplicateOfConfirmedFinalStop = ignored &&
        heartbeatOrdering?.optString("status")?.trim().equals("duplicate", ignoreCase = true) &&
        heartbeatOrdering?.let { ordering ->
            val received = ordering.positiveLongOrNull("received_sequence") ?: return@let false
            val accepted = ordering.positiveLongOrNull("accepted_sequence") ?: return@let false
            received == accepted
        } ?: false

    if (!duplicateOfConfirmedFinalStop) return false

    val publisher = payload.optJSONObject("publisher") ?: return false
    // A missing or null "active" does not count as inactive.
    val publisherInactive = publisher.has("active") &&
        !publisher.isNull("active") &&
        !publisher.optBoolean("active", true)
    val publisherIdle = publisher.optString("state").trim().equals("idle", ignoreCase = true)
    return publisherInactive && publisherIdle
}

/**
 * A 409 payload-mismatch error, or a successful response whose heartbeat
 * ordering rejected the envelope as a stale sequence, a retired process or an
 * already-covered duplicate, means the cached heartbeat has to be frozen again.
 */
internal fun shouldRefreezeAutoliveTerminalHeartbeat(
    response: AutoliveDeviceApi.Response
): Boolean {
    // This case is tested before any success check.
    if (
        response.httpCode == 409 &&
        response.json != null &&
        response.errorCode == "AUTOLIVE_HEARTBEAT_RETRY_PAYLOAD_MISMATCH"
    ) {
        return true
    }
    if (!response.isSuccessful() || isAutoliveTerminalStopHeartbeatConfirmed(response)) return false

    val payload = response.payload() ?: return false
    if (!payload.optBoolean("ignored", false)) return false
    val ordering = payload.optJSONObject("heartbeat_ordering") ?: return false
    // Only an explicit "accepted": false counts as a rejection here.
    if (!ordering.has("accepted") || ordering.optBoolean("accepted", true)) return false
    return when (ordering.optString("status").trim().lowercase(Locale.US)) {
        "stale_sequence", "retired_process" -> true
        "duplicate" -> {
            // Unlike confirmation, a duplicate at or below the accepted sequence qualifies, so
            // received 5 with accepted 8 refreezes. Equal sequences reach here only when the
            // publisher was not inactive and idle.
            val received = ordering.positiveLongOrNull("received_sequence") ?: return false
            val accepted = ordering.positiveLongOrNull("accepted_sequence") ?: return false
            received <= accepted
        }
        else -> false
    }
}

/**
 * Numbers are truncated, so 3.9 becomes 3, and strings are trimmed before parsing.
 */
private fun JSONObject.positiveLongOrNull(key: String): Long? {
    if (!has(key) || isNull(key)) return null
    return when (val value = opt(key)) {
        is Number -> value.toLong()
        is String -> value.trim().toLongOrNull()
        else -> null
    }?.takeIf { value -> value > 0L }
}
