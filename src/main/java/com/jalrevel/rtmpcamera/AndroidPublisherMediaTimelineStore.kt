/*
 * Persists per-target publisher media timeline states as JSON strings in one private
 * SharedPreferences file, keyed by target id, and stores pending-stop records in the same file
 * under a "pending_stop:" key prefix. Every read and write holds a single lock kept in the
 * companion object, so all instances in the process serialize on it. Plain save and remove use
 * apply and report nothing, while the durable and pending-stop methods use commit and return
 * whether the write reached disk. A record that fails to decode is deleted when it is loaded by
 * key, but loadAll only skips it. The extension functions at the end build rebound or re-frozen
 * copies of a pending stop without touching storage.
 */
package com.jalrevel.rtmpcamera

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

class AndroidPublisherMediaTimelineStore(context: Context) : PublisherMediaTimelineStateStore {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * A corrupt entry is removed as well as reported as null, so it cannot fail again on the next
     * load; a missing key returns null with no write.
     */
    override fun load(targetId: String): PublisherMediaTimelineState? = synchronized(LOCK) {
        val raw = prefs.getString(targetId, null) ?: return@synchronized null
        decodeState(targetId, raw).getOrElse {
            prefs.edit().remove(targetId).apply()
            null
        }
    }

    override fun loadAll(): List<PublisherMediaTimelineState> = synchronized(LOCK) {
        // prefs.all also returns pending-stop records, so keys with that prefix are filtered out.
        // The target id comes from the key, not from the JSON, and non-string or undecodable
        // values are dropped from the list but left stored.
        prefs.all.mapNotNull { (targetId, value) ->
            if (targetId.startsWith(PENDING_STOP_PREFIX)) return@mapNotNull null
            (value as? String)?.let { decodeState(targetId, it).getOrNull() }
        }
    }

    override fun save(state: PublisherMediaTimelineState) {
        synchronized(LOCK) {
            prefs.edit().putString(state.targetId, encodeState(state)).apply()
        }
    }

    override fun saveDurably(state: PublisherMediaTimelineState): Boolean = synchronized(LOCK) {
        // commit blocks until the write finishes and returns false if it failed, unlike save.
        prefs.edit().putString(state.targetId, encodeState(state)).commit()
    }

    override fun saveAllDurably(states: List<PublisherMediaTimelineState>): Boolean = synchronized(LOCK) {
        // All states go into one editor and a single commit, so they are written together; if two
        // states share a target id, the later one in the list wins.
        prefs.edit().apply {
            states.forEach { state -> putString(state.targetId, encodeState(state)) }
        }.commit()
    }

    private fun encodeState(state: PublisherMediaTimelineState): String {
        // targetId is not written into the JSON because it is already the preference key, and
        // decodeState gets it back from the key.
        return JSONObject()
            .put("credential_scope", state.credentialScope)
            .put("awaiting_continuation", state.awaitingContinuation)
            .put("process_instance_id", state.processInstanceId)
            .put("publisher_epoch_id", state.publisherEpochId)
            .put("reconnect_epoch", state.reconnectEpoch)
            .put("reconnect_in_progress", state.reconnectInProgress)
            .put("epoch_base_media_ms", state.epochBaseMediaMs)
            .put("last_media_elapsed_ms", state.lastMediaElapsedMs)
            .put("clock_source", state.clockSource)
            .put("source_counter_origin", state.sourceCounterOrigin)
            .put("last_raw_audio_frames", state.lastRawAudioFrames)
            .put("last_raw_video_frames", state.lastRawVideoFrames)
            .put("updated_at_epoch_ms", state.updatedAtEpochMs)
            .apply {
                // Left out when null; decodeState then reads the missing key as an empty string
                // and maps it back to null, as it also does for a blank value or the text "null".
                state.logicalBroadcastId?.let { put("logical_broadcast_id", it) }
            }
            .toString()
    }

    /**
     * Any missing required key (credential_scope, process_instance_id, publisher_epoch_id,
     * reconnect_epoch, the two media ms fields, updated_at_epoch_ms) throws inside runCatching and
     * becomes a failed Result. Optional fields fall back to false or 0. clock_source must match
     * exactly, so "Audio" or a missing value decodes as null.
     */
    private fun decodeState(targetId: String, raw: String): Result<PublisherMediaTimelineState> = runCatching {
        val json = JSONObject(raw)
        PublisherMediaTimelineState(
            targetId = targetId,
            credentialScope = json.getString("credential_scope"),
            logicalBroadcastId = json.optString("logical_broadcast_id")
                .takeIf { it.isNotBlank() && it != "null" },
            awaitingContinuation = json.optBoolean("awaiting_continuation", false),
            processInstanceId = json.getString("process_instance_id"),
            publisherEpochId = json.getString("publisher_epoch_id"),
            reconnectEpoch = json.getInt("reconnect_epoch"),
            reconnectInProgress = json.optBoolean("reconnect_in_progress", false),
            epochBaseMediaMs = json.getLong("epoch_base_media_ms"),
            lastMediaElapsedMs = json.getLong("last_media_elapsed_ms"),
            clockSource = json.optString("clock_source").takeIf { it == "audio" || it == "video" },
            sourceCounterOrigin = json.optLong("source_counter_origin", 0L),
            lastRawAudioFrames = json.optLong("last_raw_audio_frames", 0L),
            lastRawVideoFrames = json.optLong("last_raw_video_frames", 0L),
            updatedAtEpochMs = json.getLong("updated_at_epoch_ms"),
        )
    }

    override fun remove(targetId: String) {
        synchronized(LOCK) {
            prefs.edit().remove(targetId).apply()
        }
    }

    /**
     * Same as remove, but committed synchronously and returning whether the removal was written.
     */
    override fun removeDurably(targetId: String): Boolean = synchronized(LOCK) {
        prefs.edit().remove(targetId).commit()
    }

    /**
     * The key is built from stopSessionId, so saving again for the same session replaces the
     * earlier record. streams is re-parsed from its string form, so the stored object holds its
     * own array.
     */
    internal fun savePendingStop(value: PendingPublisherStopTimeline): Boolean = synchronized(LOCK) {
        prefs.edit().putString(
            pendingStopKey(value.stopSessionId),
            JSONObject()
                .put("stop_session_id", value.stopSessionId)
                .put("continuing_logical_broadcast", value.continuingLogicalBroadcast)
                .put("streams", JSONArray(value.streams.toString()))
                .put("exact_heartbeat_body", value.exactHeartbeatBodyJson)
                .put("detached_heartbeat_body", value.detachedHeartbeatBodyJson)
                .put("credential_epoch", value.credentialEpoch)
                .toString()
        ).commit()
    }

    /**
     * A record that fails to parse is deleted and null is returned. A record that parses but whose
     * stored stop_session_id differs from the requested id also returns null, but it is kept.
     */
    internal fun loadPendingStop(stopSessionId: String): PendingPublisherStopTimeline? = synchronized(LOCK) {
        val key = pendingStopKey(stopSessionId)
        val raw = prefs.getString(key, null) ?: return@synchronized null
        raw.runCatching {
            val json = JSONObject(this)
            PendingPublisherStopTimeline(
                stopSessionId = json.getString("stop_session_id"),
                continuingLogicalBroadcast = json.optBoolean("continuing_logical_broadcast", false),
                streams = JSONArray(json.getJSONArray("streams").toString()),
                exactHeartbeatBodyJson = json.getString("exact_heartbeat_body"),
                detachedHeartbeatBodyJson = json.getString("detached_heartbeat_body"),
                credentialEpoch = json.getLong("credential_epoch"),
            )
        }.getOrElse {
            prefs.edit().remove(key).apply()
            null
        }?.takeIf { it.stopSessionId == stopSessionId }
    }

    /**
     * This deletes only the pending-stop entry for that session. Timeline states saved under
     * target ids are not touched.
     */
    fun clearPendingStop(stopSessionId: String): Boolean = synchronized(LOCK) {
        prefs.edit().remove(pendingStopKey(stopSessionId)).commit()
    }

    /**
     * For example, "s1" becomes "pending_stop:s1". Because loadAll filters on the same prefix, a
     * target id that starts with it would be left out of loadAll.
     */
    private fun pendingStopKey(stopSessionId: String): String = "$PENDING_STOP_PREFIX$stopSessionId"

    companion object {
        private const val PREFS = "publisher_media_timeline_v1"
        private const val PENDING_STOP_PREFIX = "pending_stop:"
        /**
         * It lives in the companion object rather than on the instance, so two store objects over
         * the same preferences file still exclude each other.
         */
        private val LOCK = Any()
    }
}

/*
 * Builds replacement copies of a pending publisher stop timeline. One copy moves the stop onto
 * another session and credential epoch; the other only re-freezes its two heartbeat bodies. Both
 * take a caller-supplied refreeze function and return null when it fails. Because copy makes a new
 * value, the receiver is left unchanged either way.
 */
/**
 * Rebinds a disjoint stop onto the replacement's authoritative session and
 * credential epoch and re-freezes the heartbeat bodies. A [refreezeBody] that
 * returns null fails the rebind closed.
 */
internal fun PendingPublisherStopTimeline.reboundTo(
    authoritativeSessionId: String,
    authoritativeContinuingLogicalBroadcast: Boolean,
    authoritativeCredentialEpoch: Long,
    refreezeBody: (body: String, sessionIdToken: String?) -> String?,
): PendingPublisherStopTimeline? {
    // Trimming first means a whitespace-only id is rejected and a padded id still matches
    // stopSessionId below.
    val sessionId = authoritativeSessionId.trim()
    if (sessionId.isBlank()) {
        return null
    }
    if (sessionId == stopSessionId) {
        // The blocker already targets the authoritative session: nothing to
        // freeze, so only the continuation state and epoch are inherited.
        return copy(
            continuingLogicalBroadcast = authoritativeContinuingLogicalBroadcast,
            credentialEpoch = authoritativeCredentialEpoch,
        )
    }
    // The exact body is re-frozen with the new session id and the detached one with no session
    // token. Either null aborts before copy, so a half-rebound timeline is never returned.
    val exact = refreezeBody(exactHeartbeatBodyJson, sessionId) ?: return null
    val detached = refreezeBody(detachedHeartbeatBodyJson, null) ?: return null
    // stopSessionId takes the trimmed id, so " s2 " is stored as "s2".
    return copy(
        stopSessionId = sessionId,
        continuingLogicalBroadcast = authoritativeContinuingLogicalBroadcast,
        exactHeartbeatBodyJson = exact,
        detachedHeartbeatBodyJson = detached,
        credentialEpoch = authoritativeCredentialEpoch,
    )
}

/**
 * Re-freezes both stored heartbeat bodies with fresh ordering. If either body
 * cannot be re-frozen, neither is replaced.
 */
internal fun PendingPublisherStopTimeline.withFreshHeartbeatOrdering(
    refreezeBody: (body: String, sessionIdToken: String?) -> String?,
): PendingPublisherStopTimeline? {
    // The exact body keeps the current stopSessionId as its token, and the detached body gets no
    // token, matching reboundTo.
    val exact = refreezeBody(exactHeartbeatBodyJson, stopSessionId) ?: return null
    val detached = refreezeBody(detachedHeartbeatBodyJson, null) ?: return null
    return copy(
        exactHeartbeatBodyJson = exact,
        detachedHeartbeatBodyJson = detached,
    )
}
