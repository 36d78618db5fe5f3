/*
 * A snapshot of a match score at one moment: the current set, finished sets and serve.
 */
package com.jalrevel.rtmpcamera

data class OfflineScoreState(
    val atMs: Long,
    val set: Int,
    val score: OfflineSetScore,
    val completed: List<OfflineSetScore>,
    val serving: String?,
    val server: Int?
)
