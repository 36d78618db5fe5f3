/*
 * Keeps one shared heartbeat id and sequence for the whole process. Every read and write happens
 * under one lock, so a Snapshot never pairs an id with another id's sequence. next increments
 * before returning, so the first sequence after startup, a retirement or a rotation is 1.
 */
package com.jalrevel.rtmpcamera

import java.util.UUID

/**
 * Hands out heartbeat ordering: a random process instance id paired with a sequence that only
 * grows within that id.
 */
internal object AutoliveHeartbeatOrdering {
    data class Snapshot(val processInstanceId: String, val sequence: Long)

    private val lock = Any()
    private var processInstanceId: String = UUID.randomUUID().toString()
    private var sequence: Long = 0

    fun next(): Snapshot {
        synchronized(lock) {
            sequence += 1
            return Snapshot(processInstanceId, sequence)
        }
    }

    fun currentProcessInstanceId(): String = synchronized(lock) { processInstanceId }

    /**
     * Handles a rejected heartbeat for the current process instance: a retired instance gets a
     * fresh id and a reset sequence, otherwise the sequence is raised to at least the accepted one.
     */
    fun recoverRejected(
        rejectedProcessInstanceId: String,
        retiredProcess: Boolean,
        acceptedSequence: Long,
    ) {
        synchronized(lock) {
            // A rejection that names an older id is ignored, so a late response cannot reset an
            // instance that has already rotated.
            if (rejectedProcessInstanceId != processInstanceId) return
            if (retiredProcess) {
                processInstanceId = UUID.randomUUID().toString()
                sequence = 0
            } else {
                // The sequence never goes down. If the current value is 5 and the accepted one is
                // 12, the sequence becomes 12 and the next call returns 13. If the accepted value
                // is 3, the sequence stays at 5.
                sequence = maxOf(sequence, acceptedSequence)
            }
        }
    }

    /** Starts a new process instance id with the sequence reset to zero. */
    fun rotateForNewCredential() {
        synchronized(lock) {
            processInstanceId = UUID.randomUUID().toString()
            sequence = 0
        }
    }
}
