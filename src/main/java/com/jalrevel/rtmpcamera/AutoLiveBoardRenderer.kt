/*
 * Renders a scoreboard overlay into a bitmap by driving a hidden WebView page over a JavaScript
 * bridge. attach must run first on the main thread to create and load the view. render, called on
 * a worker thread, waits once for the page's pageReady callback and posts a script carrying a
 * unique token. It then waits for the matching rendered callback and draws the view into the
 * bitmap on the main thread. If the live page never becomes ready or stops answering, the renderer
 * switches to the bundled page for good. The companion builds the JSON state both pages consume
 * and picks frame timing.
 */
package com.jalrevel.rtmpcamera

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

/**
 * Paints the scoreboard overlay by running a scoreboard page in a WebView:
 * the live replay page when [liveUrl] is given, otherwise the bundled copy in
 * assets/autolive-export. [render] blocks until the page has painted and then
 * copies it into [bitmap].
 */
class AutoLiveBoardRenderer(
    private val activity: Activity,
    val width: Int,
    val height: Int,
    private val liveUrl: String?,
) {
    /**
     * The single ARGB_8888 bitmap is reused for every frame, so its contents change with each
     * successful render.
     */
    val bitmap: Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

    private val main = Handler(Looper.getMainLooper())
    private var webView: WebView? = null

    /**
     * Tokens keep a callback from an abandoned (timed-out) frame from
     * finishing the wait for the current one.
     */
    private val tokens = AtomicLong(0)

    /**
     * switchToAsset replaces this with a fresh latch, which is why it is volatile: the bridge
     * counts down whichever latch is current.
     */
    @Volatile
    private var pageReady = CountDownLatch(1)

    @Volatile
    private var paintLatch: CountDownLatch? = null

    @Volatile
    private var pendingToken = ""
    /**
     * Only ensureReady touches these. After the first check, render reuses the cached result and
     * never waits for readiness again.
     */
    private var available = true
    private var readyChecked = false

    @Volatile
    var usingLivePage = false
        private set

    fun attach(container: ViewGroup) {
        val view = WebView(activity).apply {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null)
            setBackgroundColor(0x00000000)
            setVerticalScrollBarEnabled(false)
            setHorizontalScrollBarEnabled(false)
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowFileAccess = false
            settings.mediaPlaybackRequiresUserGesture = true
            webViewClient = WebViewClient()
            addJavascriptInterface(Bridge(), "JalreVelExport")
            alpha = 0.01f // nearly invisible, but still attached and drawn
        }
        // Index 0 places the view beneath the container's other children, sized to the bitmap so
        // the drawn page matches it.
        container.addView(view, 0, FrameLayout.LayoutParams(width, height))
        webView = view
        // Set before loading so ensureReady picks the longer 25 s timeout for the live page.
        usingLivePage = liveUrl != null
        view.loadUrl(liveUrl ?: ASSET_URL)
    }

    private fun ensureReady(): Boolean {
        if (readyChecked) return available
        readyChecked = true
        val timeoutS = if (usingLivePage) LIVE_READY_TIMEOUT_S else ASSET_READY_TIMEOUT_S
        // On timeout, the bundled page is marked unavailable for good, while the live page falls
        // back once to the bundled copy.
        if (pageReady.await(timeoutS, TimeUnit.SECONDS)) return true
        if (!usingLivePage) {
            available = false
            return false
        }
        Log.w(TAG, "AutoLive replay page not ready; using the bundled scoreboard copy")
        available = switchToAsset()
        return available
    }

    /** Loads the bundled page in place of the live one and waits for it to be ready. */
    private fun switchToAsset(): Boolean {
        val latch = CountDownLatch(1)
        // The new latch is installed before the load is posted, so a pageReady from the bundled
        // page cannot be missed. usingLivePage goes false first so later renders build asset
        // state.
        pageReady = latch
        usingLivePage = false
        main.post {
            webView?.loadUrl(ASSET_URL)
        }
        return latch.await(ASSET_READY_TIMEOUT_S, TimeUnit.SECONDS)
    }

    /**
     * Paint one frame and block until it is in [bitmap]. A live page that stops
     * answering is replaced by the bundled copy. Must be called off the main
     * thread — it waits on a callback the main thread delivers.
     */
    fun render(
        liveFrame: () -> JSONObject,
        assetState: () -> JSONObject,
        timeoutMs: Long = 8000,
    ): Boolean {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw IllegalStateException("render() blocks; call it off the main thread")
        }
        if (!ensureReady()) return false
        // Each frame gets a new increasing token. pendingToken and paintLatch are set before the
        // script is posted so the bridge can match the reply.
        val token = tokens.incrementAndGet().toString()
        val painted = CountDownLatch(1)
        pendingToken = token
        paintLatch = painted
        val script = if (usingLivePage) {
            "window.__jalreVelAutoLiveReplay(${liveFrame().put("token", token)})"
        } else {
            "window.renderBoard(${assetState().put("token", token)})"
        }
        main.post {
            webView?.evaluateJavascript(script, null)
        }
        // A timeout on the bundled page fails this frame only. On the live page it switches to the
        // bundled copy and retries once; since usingLivePage is then false, the retry cannot
        // recurse again.
        if (!painted.await(timeoutMs, TimeUnit.MILLISECONDS)) {
            if (!usingLivePage) return false
            Log.w(TAG, "AutoLive replay page stopped answering; switching to the bundled copy")
            if (!switchToAsset()) return false
            return render(liveFrame, assetState, timeoutMs)
        }
        // Give the page a moment to settle before copying it.
        val copied = CountDownLatch(1)
        // The copy waits SETTLE_MS (30 ms) after the rendered callback, then erases to transparent
        // and draws the view. If the view was released, the latch still counts down and render
        // returns true with the bitmap unchanged.
        main.postDelayed({
            webView?.let {
                bitmap.eraseColor(0)
                it.draw(Canvas(bitmap))
            }
            copied.countDown()
        }, SETTLE_MS)
        return copied.await(timeoutMs, TimeUnit.MILLISECONDS)
    }

    fun release() {
        // Detaches before destroy; afterwards, posted scripts and draws see a null view and do
        // nothing.
        webView?.let { (it.parent as? ViewGroup)?.removeView(it) }
        webView?.destroy()
        webView = null
    }

    private inner class Bridge {
        @JavascriptInterface
        fun pageReady() {
            pageReady.countDown()
        }

        @JavascriptInterface
        fun rendered(token: String) {
            // Replies carrying an older token, such as from a frame that already timed out, are
            // ignored.
            if (token == pendingToken) paintLatch?.countDown()
        }
    }

    companion object {
        private const val ASSET_READY_TIMEOUT_S = 15L
        private const val ASSET_URL = "file:///android_asset/autolive-export/index.html"
        private const val LIVE_READY_TIMEOUT_S = 25L
        private const val SETTLE_MS = 30L
        private const val TAG = "AutoLiveBoardRenderer"

        /** The live replay page for a court, or null without both ids. */
        fun liveReplayUrl(tournamentId: Long?, courtId: Long?): String? {
            if (tournamentId == null || courtId == null) return null
            return "https://scoreboard.example/autolive/$courtId?tournament=$tournamentId&replay=1"
        }

        /**
         * "finished" once past the match's finish time, "playing" once scored or
         * past its start time, otherwise "scheduled".
         */
        fun statusAt(match: OfflineMatch, state: OfflineScoreState?, refereeClockMs: Long): String = when {
            // finished is checked first, so a match past its finish time reports finished even
            // when it has score state.
            match.finishedAtMs != null && refereeClockMs >= match.finishedAtMs -> "finished"
            state != null || (match.startedAtMs != null && refereeClockMs >= match.startedAtMs) -> "playing"
            else -> "scheduled"
        }

        /**
         * Where the current phase began. A playing match without a start time is
         * taken to have started 45 s before its first event.
         */
        fun phaseStartedAt(match: OfflineMatch, status: String, clipStartMs: Long): Long = when (status) {
            "finished" -> match.finishedAtMs ?: clipStartMs
            "playing" -> when {
                match.startedAtMs != null -> match.startedAtMs
                // A first event at 100 000 ms gives a phase start of 55 000 ms.
                match.firstEventAtMs != null -> match.firstEventAtMs - OfflineMatch.FIRST_RALLY_LEAD_MS
                else -> clipStartMs
            }
            else -> clipStartMs
        }

        /**
         * State for the bundled page's `window.renderBoard`: completed sets
         * followed by the set in progress.
         */
        fun boardState(
            tournamentName: String,
            courtName: String,
            match: OfflineMatch,
            state: OfflineScoreState?,
            status: String,
            cameraClockMs: Long,
        ): JSONObject {
            val sets = JSONArray()
            // Completed sets come first and the current score always ends the array, as 0–0 when
            // there is no state; two completed sets give three entries.
            for (set in state?.completed.orEmpty()) sets.put(JSONObject().put("a", set.a).put("b", set.b))
            sets.put(JSONObject().put("a", state?.score?.a ?: 0).put("b", state?.score?.b ?: 0))
            // Status picks one of three fixed labels, shown in the right-hand footer.
            val statusLabel = when (status) {
                "finished" -> "ĐÃ KẾT THÚC"
                "playing" -> "ĐANG THI ĐẤU"
                else -> "CHUẨN BỊ THI ĐẤU"
            }
            // The clock is camera time formatted as HH:mm:ss in the default time zone. A blank
            // team line falls back to the team name, blank event or round labels are dropped from
            // the left footer, and a blank court name gets a fixed default.
            return JSONObject()
                .put("tournament", tournamentName)
                .put("clock", SimpleDateFormat("HH:mm:ss", Locale.US).format(Date(cameraClockMs)))
                .put("teamOne", match.teamOneLine.ifBlank { match.teamOne })
                .put("teamTwo", match.teamTwoLine.ifBlank { match.teamTwo })
                .put("sets", sets)
                .put("serving", state?.serving ?: JSONObject.NULL)
                .put("server", state?.server ?: 1)
                .put(
                    "footerLeft",
                    listOf(match.eventName, match.roundLabel).filter { it.isNotBlank() }.joinToString(" · "),
                )
                .put("footerRight", "${courtName.ifBlank { "Sân" }} · $statusLabel")
        }

        /** Frame for the live replay page. */
        fun replayFrame(
            match: OfflineMatch,
            state: OfflineScoreState?,
            status: String,
            refereeClockMs: Long,
            cameraClockMs: Long,
            phaseStartedAtMs: Long,
        ): JSONObject {
            val sets = JSONArray()
            for (set in state?.completed.orEmpty()) sets.put(JSONObject().put("a", set.a).put("b", set.b))
            sets.put(JSONObject().put("a", state?.score?.a ?: 0).put("b", state?.score?.b ?: 0))
            // is_club_team_child is always false here, and team names are sent without the line
            // variants that boardState prefers.
            return JSONObject()
                .put("now", refereeClockMs)
                .put("clock_at", cameraClockMs)
                .put("phase_started_at", phaseStartedAtMs)
                .put(
                    "match",
                    JSONObject()
                        .put("id", match.id)
                        .put("status", status)
                        .put("event_name", match.eventName)
                        .put("round_label", match.roundLabel)
                        .put("match_format", match.matchFormat)
                        .put("is_club_team_child", false)
                        .put("team_one_name", match.teamOne)
                        .put("team_two_name", match.teamTwo)
                        .put("sets", sets)
                        .put("serving", state?.serving ?: JSONObject.NULL)
                        .put("server", state?.server ?: 1),
                )
        }

        /**
         * Frame interval within the minute-long cycle from the phase start:
         * 200 ms from 5 s up to 11 s into it, 1 s otherwise.
         */
        fun quantumMs(refereeClockMs: Long, phaseStartedAtMs: Long): Long {
            // floorMod keeps the cycle in 0..59 999 even before the phase start. For example, 67
            // 000 ms in gives 7 000 and a 200 ms interval; 55 000 ms before gives 5 000 and also
            // 200 ms.
            val cycle = Math.floorMod(refereeClockMs - phaseStartedAtMs, 60_000L)
            return if (cycle in 5_000L until 11_000L) 200L else 1_000L
        }
    }
}
