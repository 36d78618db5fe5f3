/*
 * Holds one match read from JSON, with its final set scores and a score timeline sorted by time.
 * fromJson builds it through private parsers that drop malformed entries. exportWindow turns the
 * recorded times into a referee-clock range padded by a lead and a tail. stateAt binary-searches
 * the timeline and relies on the sort done during parsing.
 */
package com.jalrevel.rtmpcamera

import org.json.JSONArray
import org.json.JSONObject

/** One match with its final sets and score timeline. */
data class OfflineMatch(
    val id: String,
    val eventName: String,
    val roundLabel: String,
    val teamOne: String,
    val teamTwo: String,
    val teamOneLine: String,
    val teamTwoLine: String,
    val matchFormat: String,
    val status: String,
    val startedAtMs: Long?,
    val finishedAtMs: Long?,
    val firstEventAtMs: Long?,
    val lastEventAtMs: Long?,
    val finalSets: List<OfflineSetScore>,
    val timeline: List<OfflineScoreState>,
    val timelineTruncated: Boolean,
) {
    /**
     * Blank team names fall back to fixed placeholder labels, so the title is never empty on
     * either side.
     */
    val title: String
        get() = listOf(teamOne.ifBlank { "Đội 1" }, teamTwo.ifBlank { "Đội 2" }).joinToString(" vs ")

    /**
     * Referee-clock window that covers this match. The start is the earlier of the
     * recorded start and the first event minus FIRST_RALLY_LEAD_MS; the end is the
     * later of the finish time and the last event. Returns null when either bound
     * is unknown or the window is empty.
     */
    fun exportWindow(leadMs: Long = DEFAULT_LEAD_MS, tailMs: Long = DEFAULT_TAIL_MS): LongRange? {
        // The recorded start takes priority. Without it the start is the first event shifted back,
        // and with neither the window cannot be built.
        val rawStart = startedAtMs ?: firstEventAtMs?.minus(FIRST_RALLY_LEAD_MS) ?: return null
        // Example: started 100_000 and first event 130_000 gives 130_000 - 45_000 = 85_000, which
        // is earlier than 100_000, so 85_000 is used.
        val start = firstEventAtMs?.let { minOf(rawStart, it - FIRST_RALLY_LEAD_MS) } ?: rawStart
        val end = listOfNotNull(finishedAtMs, lastEventAtMs).maxOrNull() ?: return null
        if (end <= start) return null
        // With the defaults, a start of 85_000 and an end of 200_000 give 65_000..215_000.
        return (start - leadMs)..(end + tailMs)
    }

    /** Latest timeline state at or before the given time, or null if none. */
    fun stateAt(refereeClockMs: Long): OfflineScoreState? {
        // After this guard, index 0 always satisfies atMs <= refereeClockMs, so the search below
        // never returns a state after the query.
        if (timeline.isEmpty() || refereeClockMs < timeline.first().atMs) return null
        var low = 0
        var high = timeline.lastIndex
        while (low < high) {
            // Rounding mid up lets low = mid make progress. With rounding down, the loop would
            // stall when high = low + 1.
            val mid = (low + high + 1) ushr 1
            // Example: with times 10, 20 and 30 and a query of 25, mid 1 (20 <= 25) sets low to 1,
            // then mid 2 (30 > 25) sets high to 1, so index 1 is returned.
            if (timeline[mid].atMs <= refereeClockMs) low = mid else high = mid - 1
        }
        return timeline[low]
    }

    companion object {
        const val DEFAULT_LEAD_MS = 20_000L
        const val DEFAULT_TAIL_MS = 15_000L
        const val FIRST_RALLY_LEAD_MS = 45_000L

        fun fromJson(json: JSONObject): OfflineMatch = OfflineMatch(
            id = json.optString("id"),
            eventName = json.optString("event_name"),
            roundLabel = json.optString("round_label"),
            teamOne = json.optString("team_one"),
            teamTwo = json.optString("team_two"),
            teamOneLine = json.optString("team_one_line"),
            teamTwoLine = json.optString("team_two_line"),
            matchFormat = json.optString("match_format"),
            status = json.optString("status"),
            startedAtMs = json.optEpoch("started_at"),
            finishedAtMs = json.optEpoch("finished_at"),
            firstEventAtMs = json.optEpoch("first_event_at"),
            lastEventAtMs = json.optEpoch("last_event_at"),
            finalSets = json.optJSONArray("final_sets").toSetScores(),
            timeline = json.optJSONArray("timeline").toStates(),
            timelineTruncated = json.optBoolean("timeline_truncated", false),
        )

        /**
         * A missing or null key, or a non-positive value, gives null. optLong also returns the 0
         * default for values it cannot parse, so those become null as well.
         */
        private fun JSONObject.optEpoch(key: String): Long? =
            if (has(key) && !isNull(key)) optLong(key, 0L).takeIf { it > 0 } else null

        private fun JSONArray?.toSetScores(): List<OfflineSetScore> {
            if (this == null) return emptyList()
            return (0 until length()).mapNotNull { index ->
                val item = optJSONObject(index) ?: return@mapNotNull null
                // A missing a or b reads as 0.
                OfflineSetScore(item.optInt("a"), item.optInt("b"))
            }
        }

        private fun JSONArray?.toStates(): List<OfflineScoreState> {
            if (this == null) return emptyList()
            // The result is sorted by atMs for stateAt's binary search. sortedBy is stable, so
            // states with equal times keep their input order.
            return (0 until length()).mapNotNull { index ->
                val item = optJSONObject(index) ?: return@mapNotNull null
                // Entries without a positive at time are dropped entirely.
                val at = item.optLong("at", 0).takeIf { it > 0 } ?: return@mapNotNull null
                val score = item.optJSONObject("score")
                OfflineScoreState(
                    atMs = at,
                    set = item.optInt("set", 1).coerceIn(1, 9),
                    score = OfflineSetScore(score?.optInt("a") ?: 0, score?.optInt("b") ?: 0),
                    completed = item.optJSONArray("completed").toSetScores(),
                    serving = item.optString("serving").takeIf { it == "A" || it == "B" },
                    server = if (item.has("server") && !item.isNull("server")) item.optInt("server") else null,
                )
            }.sortedBy { it.atMs }
        }
    }
}
