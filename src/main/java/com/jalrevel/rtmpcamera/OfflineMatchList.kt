/*
 * Parses a server JSON payload into an offline match list, defaulting missing tournament or court
 * names to empty strings and skipping entries in the "matches" array that are not JSON objects.
 */
package com.jalrevel.rtmpcamera

import org.json.JSONObject

data class OfflineMatchList(
    val tournamentName: String,
    val courtName: String,
    val serverTimeMs: Long?,
    val matches: List<OfflineMatch>
) {
    companion object {
        fun fromJson(json: JSONObject): OfflineMatchList {
            val matchesArray = json.optJSONArray("matches")
            val tournamentName = json.optJSONObject("tournament")?.optString("name").orEmpty()
            val courtName = json.optJSONObject("court")?.optString("name").orEmpty()
            // A missing, zero or negative server_time becomes null rather than a timestamp of 0.
            val serverTimeMs = json.optLong("server_time", 0L).takeIf { it > 0L }
            val matches = if (matchesArray == null) {
                emptyList()
            } else {
                (0 until matchesArray.length()).mapNotNull { idx -> matchesArray.optJSONObject(idx)?.let(OfflineMatch.Companion::fromJson) }
            }
            return OfflineMatchList(tournamentName, courtName, serverTimeMs, matches)
        }
    }
}
