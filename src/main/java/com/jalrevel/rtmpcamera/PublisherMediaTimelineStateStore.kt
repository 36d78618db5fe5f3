/*
 * Declares per-target loading, saving and removal of timeline states; by default, the durable
 * variants call the plain ones and report success.
 */
package com.jalrevel.rtmpcamera

interface PublisherMediaTimelineStateStore {
    fun load(targetId: String): PublisherMediaTimelineState?
    fun loadAll(): List<PublisherMediaTimelineState> = emptyList()
    fun save(state: PublisherMediaTimelineState)
    fun remove(targetId: String)
    fun saveDurably(state: PublisherMediaTimelineState): Boolean {
        save(state)
        return true
    }

    /**
     * Returns true for an empty list, and stops at the first false result, so later states are
     * left unsaved.
     */
    fun saveAllDurably(states: List<PublisherMediaTimelineState>): Boolean =
        states.all(::saveDurably)

    fun removeDurably(targetId: String): Boolean {
        remove(targetId)
        return true
    }
}
