package com.jalrevel.rtmpcamera

/** Lifecycle of an overlay page load. */
internal enum class OverlayLoadPhase {
    /**
     * Start state, and the state reset() returns to.
     */
    IDLE,
    REQUESTED,
    LOADING,
    READY,
    FAILED
}
