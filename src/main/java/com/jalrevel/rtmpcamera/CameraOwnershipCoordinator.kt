package com.jalrevel.rtmpcamera

/**
 * Tracks a single camera owner so that only one component opens the camera
 * at a time.
 */
internal object CameraOwnershipCoordinator {
    private val lock = Any()
    private var owner: Any? = null

    fun tryAcquire(candidate: Any): Boolean = synchronized(lock) {
        // The current owner can reacquire; ownership is decided by identity, not equals.
        if (owner != null && owner !== candidate) return false
        owner = candidate
        true
    }

    fun release(candidate: Any): Boolean = synchronized(lock) {
        // Only the current owner can release; any other caller gets false and ownership is left
        // unchanged.
        if (owner !== candidate) return false
        owner = null
        true
    }

    fun isOwner(candidate: Any): Boolean = synchronized(lock) { owner === candidate }

    fun isOwnedByAnother(candidate: Any): Boolean = synchronized(lock) {
        owner != null && owner !== candidate
    }
}
