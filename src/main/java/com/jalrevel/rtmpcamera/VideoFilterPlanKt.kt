@file:JvmName("VideoFilterPlanKt")

package com.jalrevel.rtmpcamera

internal fun videoFilterPlan(
    frontCamera: Boolean,
    overlayAttached: Boolean,
): VideoFilterPlan = VideoFilterPlan(
    flipOutputHorizontally = frontCamera,
    expectedFilterCount = (if (frontCamera) 1 else 0) +
        (if (overlayAttached) 1 else 0),
)
