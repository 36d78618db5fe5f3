package com.jalrevel.rtmpcamera

import org.junit.Assert.assertEquals
import org.junit.Test

class PublisherMediaTimelineDropCreditTest {
    private val states = mutableMapOf<String, PublisherMediaTimelineState>()
    private val timeline = PublisherMediaTimeline(
        object : PublisherMediaTimelineStateStore {
            override fun load(targetId: String) = states[targetId]
            override fun save(state: PublisherMediaTimelineState) { states[state.targetId] = state }
            override fun remove(targetId: String) { states.remove(targetId) }
        },
        processInstanceId = { "process" },
        credentialScope = { "scope" },
        nowEpochMs = { 1_000L }
    )

    // 375 AAC frames at 48 kHz are 8,000 ms.
    private fun elapsed(sent: Long, dropped: Long) = timeline.sample(
        "rtmp-1",
        PublisherMediaCounters(sent, 0L, 30, audioSampleRate = 48_000, droppedAudioFrames = dropped)
    )?.mediaElapsedMs

    @Test
    fun droppedAudioFramesStillAdvanceTheAudioClock() {
        assertEquals(8_000L, elapsed(375, 0))
        // 150 drops seen between samples survive the sender resetting its dropped count.
        timeline.observeSender("rtmp-1", 600, 150)
        assertEquals(19_200L, elapsed(750, 0))
        assertEquals(28_800L, elapsed(1_125, 75))
        // A new sender counts from zero: its time follows on, old drops are not counted again.
        assertEquals(36_800L, elapsed(375, 0))
    }
}
