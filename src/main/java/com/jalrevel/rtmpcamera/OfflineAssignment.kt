/*
 * Holds the tournament and court ids for an offline session, and parses them from an overlay URL
 * whose path has an autolive segment followed by the court id.
 */
package com.jalrevel.rtmpcamera

import android.net.Uri

data class OfflineAssignment(
    val tournamentId: Long?,
    val courtId: Long?,
    val tournamentName: String? = null,
    val courtName: String? = null,
) {
    val complete: Boolean get() = tournamentId != null && courtId != null

    companion object {
        /**
         * Returns null unless both ids parse. For example, a path /autolive/12 with the query
         * tournament=7 gives court 12 and tournament 7. If "tournament" is present but not
         * numeric, tournament_id is not tried.
         */
        fun fromOverlayUrl(value: String?): OfflineAssignment? {
            val uri = runCatching { Uri.parse(value.orEmpty().trim()) }.getOrNull() ?: return null
            val segments = uri.pathSegments ?: return null
            val autoliveIndex = segments.indexOfFirst { it.equals("autolive", ignoreCase = true) }
            if (autoliveIndex < 0 || autoliveIndex + 1 >= segments.size) return null
            val courtId = segments[autoliveIndex + 1].toLongOrNull()
            val tournamentId = (uri.getQueryParameter("tournament")
                ?: uri.getQueryParameter("tournament_id"))?.toLongOrNull()
            return OfflineAssignment(tournamentId, courtId).takeIf { it.complete }
        }
    }
}
