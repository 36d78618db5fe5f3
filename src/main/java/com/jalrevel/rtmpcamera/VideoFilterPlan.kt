/*
 * Derives the filter setup from the camera and the overlay: the front camera is mirrored, and the
 * flip and the overlay each add one expected filter.
 */
package com.jalrevel.rtmpcamera

internal data class VideoFilterPlan(
    val flipOutputHorizontally: Boolean,
    val expectedFilterCount: Int,
)

internal fun videoFilterPlan(
    frontCamera: Boolean,
    overlayAttached: Boolean,
): VideoFilterPlan = VideoFilterPlan(
    flipOutputHorizontally = frontCamera,
    expectedFilterCount = (if (frontCamera) 1 else 0) +
        (if (overlayAttached) 1 else 0),
)
