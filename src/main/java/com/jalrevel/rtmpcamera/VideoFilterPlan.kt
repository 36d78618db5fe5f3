package com.jalrevel.rtmpcamera

/**
 * Filter count the gate expects for this plan.
 */
internal data class VideoFilterPlan(
    val flipOutputHorizontally: Boolean,
    val expectedFilterCount: Int,
)
