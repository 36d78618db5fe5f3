package com.jalrevel.rtmpcamera

/**
 * Decides whether the tracked overlay filter must be repaired: it is missing, belongs to
 * another engine generation, or the reported filter count differs from the expected one.
 */
internal fun overlayFilterNeedsRepair(
    overlayEnabled: Boolean,
    prepared: Boolean,
    pageReady: Boolean,
    hasTrackedFilter: Boolean,
    trackedEngineGeneration: Int,
    currentEngineGeneration: Int,
    actualFilterCount: Int?,
    expectedFilterCount: Int = 1,
    rendererActive: Boolean = true
): Boolean {
    // Nothing is repaired while the overlay cannot render, so a disabled or not-yet-ready overlay
    // always reports false.
    if (!overlayEnabled || !prepared || !pageReady || !rendererActive) {
        return false
    }
    // An unknown filter count (null) is trusted. Only a known mismatch forces a repair.
    val filterTracked = hasTrackedFilter &&
        trackedEngineGeneration == currentEngineGeneration &&
        (actualFilterCount == null || actualFilterCount == expectedFilterCount)
    return !filterTracked
}
