/*
 * Tracks one retry state per output index under a single lock, so at most one retry per output can
 * be pending at a time. tryStartRetry claims an idle slot, and connectionStarted releases only a
 * pending retry. Success or reset returns the slot to idle. fallbackScheduled overwrites any
 * state, which blocks new retries until the slot is cleared. Out-of-range indices are ignored or
 * refused.
 */
package com.jalrevel.rtmpcamera

internal class PublisherRetryGate(outputCount: Int) {
    private companion object {
        const val IDLE: Byte = 0
        const val RETRY_PENDING: Byte = 1
        const val FALLBACK_PENDING: Byte = 2
    }

    private val lock = Any()
    private val state: ByteArray

    init {
        require(outputCount > 0) { "outputCount must be positive" }
        state = ByteArray(outputCount)
    }

    fun tryStartRetry(index: Int): Boolean {
        synchronized(lock) {
            // Fails for a bad index or for a slot already holding a retry or fallback, so a
            // duplicate request does nothing.
            if (index !in state.indices || state[index] != IDLE) return false
            state[index] = RETRY_PENDING
            return true
        }
    }

    fun connectionStarted(index: Int) {
        synchronized(lock) {
            if (index in state.indices && state[index] == RETRY_PENDING) {
                state[index] = IDLE
            }
        }
    }

    fun connectionSucceeded(index: Int) = clear(index)

    fun fallbackScheduled(index: Int) {
        synchronized(lock) {
            if (index in state.indices) {
                state[index] = FALLBACK_PENDING
            }
        }
    }

    fun reset(index: Int) = clear(index)

    fun reset() {
        synchronized(lock) {
            state.fill(IDLE)
        }
    }

    private fun clear(index: Int) {
        synchronized(lock) {
            if (index in state.indices) {
                state[index] = IDLE
            }
        }
    }
}
