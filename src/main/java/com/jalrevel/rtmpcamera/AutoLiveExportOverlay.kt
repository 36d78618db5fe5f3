/*
 * Draws the AutoLive scoreboard as a full-frame bitmap for each exported video frame. Match state,
 * status and phase start come from the referee clock, and the camera clock drives the on-screen
 * timer. Row time is snapped to the renderer's quantum and the timer to whole camera seconds. Both
 * go into a key, and an unchanged key returns null instead of redrawing. The first render failure
 * sets failed and throws, and every later call returns null without drawing.
 */
package com.jalrevel.rtmpcamera

import android.graphics.Bitmap
import java.io.IOException

/** Draws the AutoLive scoreboard onto offline exports, redrawing only when the row, status or timer second changes. */
class AutoLiveExportOverlay(
    private val renderer: AutoLiveBoardRenderer,
    private val tournamentName: String,
    private val courtName: String,
    private val match: OfflineMatch,
    private val clipStartMs: Long,
) : OfflineMatchExporter.ExportOverlay {
    private var lastKey: String? = null
    var failed = false
        private set

    override fun placement(videoWidth: Int, videoHeight: Int) = intArrayOf(0, 0, videoWidth, videoHeight)

    override fun frame(refereeClockMs: Long, cameraClockMs: Long): Bitmap? {
        if (failed) return null
        val state = match.stateAt(refereeClockMs)
        val status = AutoLiveBoardRenderer.statusAt(match, state, refereeClockMs)
        val phaseStart = AutoLiveBoardRenderer.phaseStartedAt(match, status, clipStartMs)
        val quantum = AutoLiveBoardRenderer.quantumMs(refereeClockMs, phaseStart)
        // floorMod stays non-negative even before phaseStart. With phaseStart 10000 and quantum
        // 500, a referee time of 12730 gives 12500, and a referee time of 9800 gives 9500.
        val rowTime = refereeClockMs - Math.floorMod(refereeClockMs - phaseStart, quantum)
        // Camera PTS drives the one-second timer while referee rows advance the score/history.
        val timerTime = cameraClockMs - Math.floorMod(cameraClockMs, 1_000L)
        // State enters the key by object identity, not by content, so a different state object
        // forces a redraw.
        val key = "${System.identityHashCode(state)}|$status|$rowTime|$timerTime"
        if (key == lastKey) return null
        lastKey = key
        if (!renderer.render(
                { AutoLiveBoardRenderer.replayFrame(match, state, status, rowTime, timerTime, phaseStart) },
                {
                    AutoLiveBoardRenderer.boardState(
                        tournamentName, courtName, match, state, status, timerTime,
                    )
                },
            )
        ) {
            failed = true
            throw IOException("Không vẽ được bảng điểm AutoLive")
        }
        return renderer.bitmap
    }
}
