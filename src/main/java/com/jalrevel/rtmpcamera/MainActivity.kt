/*
 * The camera screen: shows the preview, the mode and pairing state, and the controls. Its live
 * button streams to the manual urls (after a manual heartbeat the server accepts) or, in offline
 * mode, records segments into a session; in auto mode the admin server runs live through the
 * heartbeats. While live the commentary microphone feeds the stream. Settings, pairing, the update
 * check and the rules for recovery, filters and the overlay live in their own parts; this screen
 * creates them and sets them going.
 */
package com.jalrevel.rtmpcamera

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import com.jalrevel.rtmpcamera.databinding.ActivityMainBinding
import com.pedro.common.ConnectChecker
import com.pedro.common.StreamClient
import com.pedro.library.CameraStream
import com.pedro.library.base.recording.RecordController
import com.pedro.library.filter.FlipFilter
import com.pedro.library.filter.ViewFilter
import com.pedro.rtmp.rtmp.RtmpClient
import com.pedro.srt.srt.SrtClient
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs several lanes on one main-thread handler and one background executor: manual or auto
 * outputs, offline recording, and the autolive heartbeat, stop and recovery calls. Every
 * AutoliveDeviceApi call here runs on the executor. Answers that change screen state are posted
 * back with runOnUiThread, so these fields are only read and written on the main thread.
 */
class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    internal lateinit var camera: CameraStream
    /**
     * Keys read from this file include rtmp_url, rtmp_url_2, rtmp_url_3, stream_N_enabled,
     * overlay_url, quality, audio_input_mode, auto_mode_enabled and battery_saver_enabled.
     */
    private val prefs by lazy { getSharedPreferences("stream_settings", MODE_PRIVATE) }
    private val deviceCredentials by lazy { DeviceCredentialStore(this) }
    /**
     * Index 0 is 720p and index 1 is 1080p. The dropdown's click listener and loadFields both
     * depend on this order.
     */
    private val qualities = listOf("720p (1280×720)", "1080p (1920×1080)")
    private lateinit var swipeFilter: SwipeGestureFilter
    /**
     * True during an offline recording or while any manual or auto output exists. It decides
     * whether onStop keeps the camera, what SettingsActivity is told, and whether onResume runs
     * the update check.
     */
    private val live: Boolean get() = recordingSession != null || outputs.isNotEmpty()
    private var updateNote: String? = null
    /**
     * screenTick, heartbeatTick, the retry timers and the overlay timeouts are all posted here, so
     * their bodies run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val recordingStore by lazy { OfflineRecordingStore(this) }
    /**
     * Non-null only while an offline recording runs. onLivePressed checks it first, so the same
     * button stops the recording whatever the mode settings say now.
     */
    private var recordingSession: OfflineRecordingSession? = null
    private var recordingStartedMs = 0L
    /**
     * The last message from showNote, appended at the end of the status text. Starting a live or a
     * recording clears it.
     */
    private var actionNote: String? = null

    // Manual live: one output per enabled url, each recovered on its own (indexed by url slot).
    private var outputs = emptyList<Output>()
    /**
     * Taken from elapsedRealtime when a live starts, and shown as the LIVE hh:mm:ss counter.
     */
    private var liveStartedMs = 0L
    /**
     * Blocks a second press while the manual preflight heartbeat is in flight. It is cleared on
     * the main thread whatever the answer, even when the screen was destroyed meanwhile.
     */
    private var preflightPending = false
    /**
     * A single thread runs tasks one at a time in submission order. A slow call therefore delays
     * every later heartbeat, config fetch, recovery and screenshot upload.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Indexed by Output.index, the url slot from 0 to 2, not by position in outputs, so slots that
     * are switched off leave gaps.
     */
    private val retryGate = PublisherRetryGate(URL_SLOTS)
    /**
     * Given a 15 s connect timeout and an 8 s media timeout, and indexed by url slot like
     * retryGate.
     */
    private val watchdog = PublisherRecoveryWatchdog(URL_SLOTS, CONNECT_TIMEOUT_MS, MEDIA_TIMEOUT_MS)
    /**
     * Timelines are keyed by targetId. The scope lambda joins the current credential origin and
     * epoch with '#'. It is evaluated each time the timeline calls it, so it always reflects the
     * snapshot of that moment.
     */
    private val timeline by lazy {
        PublisherMediaTimeline(
            AndroidPublisherMediaTimelineStore(this),
            deviceCredentials::processInstanceId,
            { deviceCredentials.credentialSnapshot().let { "${it.origin}#${it.epoch}" } },
        )
    }

    // Filters on the picture: the front camera's flip and the web overlay, changed through the gate.
    private var engineGeneration = 0
    /**
     * Tracks the last filter mutation against engineGeneration and the frame sequence. Only
     * nextVideoFilterMutation and videoFilterRendererStopped replace it.
     */
    private var filterGate = VideoFilterGateState()
    /**
     * The plan last applied to the camera. Setting it to null makes the next syncVideoFilters
     * rebuild the chain even if the plan is unchanged.
     */
    private var appliedPlan: VideoFilterPlan? = null
    /**
     * Starts enabled for each new screen and is flipped by the overlay button.
     */
    private var overlayEnabled = true
    /**
     * Each load attempt carries a generation. markReady, markFailed and requestRetry take that
     * generation, and the callers here go on only when the state accepts it, so a late callback of
     * an older attempt can be refused.
     */
    internal val overlayLoad = OverlayLoadRetryState()
    /**
     * Created on the first load and reused for later attempts; onDestroy destroys it.
     */
    private var overlayView: WebView? = null
    /**
     * Set only after the page finished loading, or when repairOverlayFilter rebuilt it. While it
     * is null, the plan is built without an overlay.
     */
    private var overlayFilter: ViewFilter? = null
    /**
     * The engineGeneration this filter was made for. -1 never equals a real generation, which
     * starts at 0 and only increases.
     */
    private var overlayFilterGeneration = -1

    // Commentary audio while live: the microphone the router picks, silenced while music plays.
    private lateinit var musicGuard: MusicGuardDetector
    private lateinit var commentary: CommentaryAudioSource
    private lateinit var audioRouter: AudioInputRouter

    /**
     * Order matters: the prefs migration comes before any prefs read, the crash hook and the exit
     * log come before the views, and the heartbeat lanes start only after the camera, the audio
     * objects and the listeners exist.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Before anything reads prefs, as in SettingsActivity.
        ManualSettingsPrivacyMigration.apply(this)
        // A stream-library failure the process survived leaves the outputs in doubt: start them over.
        UncaughtCrashRecorder.install(this, BuildConfig.VERSION_NAME) {
            // The crash callback may run on another thread, so outputs is read on the main thread.
            // With no outputs it does nothing.
            runOnUiThread { outputs.forEach(::recreatePublisher) }
        }
        PreviousProcessExitDiagnostics.logPreviousExit(this)

        // The binding must exist before CameraStream, which draws into binding.cameraPreview.
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        camera = CameraStream(binding.cameraPreview)
        // Decisions arrive from the detector and are shown on the main thread. A confidence of
        // 0.876 shows as 87%, because toInt truncates.
        musicGuard = MusicGuardDetector(this, object : MusicGuardDetector.Listener {
            override fun onMusicGuardDecision(muted: Boolean, confidence: Float, label: String) = runOnUiThread {
                binding.musicGuardStatusText.text = when {
                    label == "detector_error" -> "Chặn nhạc: bộ nhận diện lỗi, đã tắt tiếng"
                    muted -> "Chặn nhạc: phát hiện nhạc ($label ${(confidence * 100).toInt()}%), đã tắt tiếng"
                    else -> "Chặn nhạc: đang nghe, tiếng bình thường"
                }
            }

            // Errors are shown with the note that the microphone is muted.
            override fun onMusicGuardError(message: String) = runOnUiThread {
                binding.musicGuardStatusText.text = "Chặn nhạc lỗi: $message (đã tắt tiếng)"
            }
        })
        // The stream's encoder takes 44.1 kHz stereo.
        commentary = CommentaryAudioSource(44_100, 2, musicGuard) { pcm, length -> camera.feedAudio(pcm, length) }
        // Each route change the router reports replaces the commentary status with its short
        // label.
        audioRouter = AudioInputRouter(this) { binding.commentaryStatusText.text = it.shortLabel() }
        // The mode is read from prefs here and again by setMode in each onResume.
        audioRouter.start(AudioInputRouter.readMode(prefs))
        // Gives the router the commentary source, so the router's chosen input reaches
        // CommentaryAudioSource through configureInput.
        audioRouter.attachSource(commentary)

        // Converts 80 dp to pixels. At density 2.75 a horizontal move must cover 220 px.
        swipeFilter = SwipeGestureFilter(
            HorizontalSwipeDetector(SWIPE_MIN_DP * resources.displayMetrics.density)
        )

        // Saves the on-screen fields first, so edits in progress are written before the settings
        // screen opens.
        binding.settingsButton.setOnClickListener {
            saveFields()
            startActivity(
                Intent(this, SettingsActivity::class.java)
                    .putExtra(SettingsActivity.EXTRA_LIVE_ACTIVE, live)
            )
        }
        // Only while the preview runs. The switch counts as a manual change for the next
        // heartbeat, and the filters are resynced because the flip depends on which camera faces.
        binding.switchCameraButton.setOnClickListener {
            if (camera.isOnPreview) {
                camera.switchCamera()
                onCameraSwitchedByHand()
                syncVideoFilters()
            }
        }
        // Flips the flag, then reloads or drops the overlay through refreshOverlay.
        binding.overlayToggleButton.setOnClickListener {
            overlayEnabled = !overlayEnabled
            saveFields()
            refreshOverlay()
        }
        // Both buttons share one handler, so they always act the same.
        binding.liveButton.setOnClickListener { onLivePressed() }
        binding.streamButton.setOnClickListener { onLivePressed() }
        binding.qualityInput.setAdapter(
            ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, qualities)
        )
        // Position 1 stores 1080p. Any other position stores 720p.
        binding.qualityInput.setOnItemClickListener { _, _, position, _ ->
            prefs.edit().putString("quality", if (position == 1) "1080p" else "720p").apply()
        }
        // Starts the one-second tick. It reposts itself until onDestroy removes it.
        handler.post(screenTick)
        // The wake client and the fallback heartbeat start once for each creation of this screen.
        startAutolive()
        // Sends a pending stop again or asks the server about a session an earlier process left.
        recoverAutolive()
    }

    override fun onStart() {
        super.onStart()
        // Another owner (never this screen) may hold the camera; the status says so.
        if (!camera.isOnPreview && CameraOwnershipCoordinator.tryAcquire(this)) {
            // Each preview start bumps engineGeneration. Filter gate state, the overlay filter and
            // capture completions stamped with an older generation then no longer match.
            camera.startPreview()
            // Starting at 0, each successful start here adds 1. A restart after onStop therefore
            // makes generation 1, 2 and so on.
            engineGeneration++
        }
    }

    /**
     * Reloads the fields, the overlay, the microphone mode and the status from prefs.
     */
    override fun onResume() {
        super.onResume()
        // Settings may have changed while it was open on top of this screen.
        loadFields()
        // A new overlay url or a mode change takes effect from this call.
        refreshOverlay()
        audioRouter.setMode(AudioInputRouter.readMode(prefs))
        renderStatus()
        // Runs after the current layout pass. It checks finishing, destroyed and live again
        // because they may have changed since onResume.
        binding.root.post {
            if (!isFinishing && !isDestroyed && !live) {
                AppUpdater.check(this, true, false) { message ->
                    updateNote = message
                    renderStatus()
                }
            }
        }
    }

    /**
     * Written before the activity pauses, so a screen opened on top reads the fields as they were
     * typed.
     */
    override fun onPause() {
        saveFields()
        super.onPause()
    }

    // A live or a recording keeps the camera while another screen is on top.
    override fun onStop() {
        if (!live) releaseCamera()
        super.onStop()
    }

    /**
     * Ticks and the wake client stop first, so no heartbeat is scheduled during teardown.
     */
    override fun onDestroy() {
        handler.removeCallbacks(screenTick)
        stopAutolive()
        if (recordingSession != null) stopRecording(null)
        // Runs before the manual stop. With an autolive session and outputs, it stops them with
        // finish=false and pauses their timelines for continuation, which leaves outputs empty.
        leaveAutoliveSession()
        // Reached with outputs only for a live that has no autolive session; that live's timelines
        // are finished.
        if (outputs.isNotEmpty()) stopManualLive(null)
        audioRouter.close()
        commentary.stop()
        musicGuard.close()
        releaseCamera()
        overlayView?.destroy()
        // shutdown lets tasks already queued run to completion. A task submitted afterwards is
        // rejected.
        executor.shutdown()
        super.onDestroy()
    }

    /**
     * Does nothing unless this screen owns the camera. Otherwise it stops the preview, tells the
     * gate that the renderer stopped at the current generation and frame, and gives ownership
     * back.
     */
    private fun releaseCamera() {
        if (!CameraOwnershipCoordinator.isOwner(this)) return
        camera.stopPreview()
        filterGate = videoFilterRendererStopped(filterGate, engineGeneration, camera.frameSequence)
        CameraOwnershipCoordinator.release(this)
    }

    /**
     * Every touch goes through the swipe filter before any view sees it. Actions other than the
     * five mapped ones pass as OTHER.
     */
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        val phase = when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> SwipePhase.DOWN
            MotionEvent.ACTION_MOVE -> SwipePhase.MOVE
            MotionEvent.ACTION_POINTER_DOWN -> SwipePhase.SECOND_POINTER_DOWN
            MotionEvent.ACTION_UP -> SwipePhase.UP
            MotionEvent.ACTION_CANCEL -> SwipePhase.CANCEL
            else -> SwipePhase.OTHER
        }
        // PASS dispatches normally, SWALLOW consumes the event, and TOGGLE ends the gesture for
        // the views and flips the controls.
        return when (swipeFilter.onTouch(phase, event.x, event.y, event.eventTime)) {
            SwipeVerdict.PASS -> super.dispatchTouchEvent(event)
            SwipeVerdict.SWALLOW -> true
            SwipeVerdict.TOGGLE -> {
                // The view that saw the DOWN must not act on this gesture.
                val cancel = MotionEvent.obtain(event).apply { action = MotionEvent.ACTION_CANCEL }
                super.dispatchTouchEvent(cancel)
                // The event from obtain must be recycled once dispatched.
                cancel.recycle()
                // Toggles between VISIBLE and GONE. A view left INVISIBLE would become VISIBLE.
                binding.uiChrome.visibility =
                    if (binding.uiChrome.visibility == View.VISIBLE) View.GONE else View.VISIBLE
                true
            }
        }
    }

    // Once a second: filters, the outputs' health and rates, the recording's free space.
    private val screenTick = object : Runnable {
        override fun run() {
            // Runs before syncVideoFilters. A repair clears appliedPlan, so the sync right after
            // it rebuilds the chain in the same tick.
            repairOverlayFilter()
            syncVideoFilters()
            if (outputs.isNotEmpty()) observeOutputs()
            // Below MIN_FREE_BYTES_TO_CONTINUE the recording stops itself. This check runs once a
            // second.
            if (recordingSession != null &&
                recordingStore.freeBytes() < OfflineRecordingSettings.MIN_FREE_BYTES_TO_CONTINUE
            ) {
                stopRecording("Bộ nhớ sắp đầy: đã dừng ghi")
            }
            renderStatus()
            // Reposts after the work is done, so ticks are at least one second apart.
            handler.postDelayed(this, 1_000L)
        }
    }

    /**
     * Rebuilds the camera's filter chain to match the plan, at most one mutation at a time. The
     * gate keeps a new change back until the previous one has drained.
     */
    private fun syncVideoFilters() {
        // Nothing renders yet, so a change would not take; the tick comes back.
        if (videoFilterRendererNeedsWarmup(camera.isOnPreview, camera.isStreaming)) return
        // Filter timing uses uptimeMillis, while the output watchdog uses elapsedRealtime.
        val now = SystemClock.uptimeMillis()
        val frame = camera.frameSequence
        // While an earlier mutation is still draining nothing changes. The next tick tries again.
        if (isVideoFilterMutationPending(filterGate, engineGeneration, now, frame)) return
        val plan = videoFilterPlan(camera.isFrontCamera, overlayAttached = overlayFilter != null)
        // Returns only if the plan is unchanged and the gate is ready for the current generation,
        // time, frame and live filter count. Anything else rebuilds the chain.
        if (plan == appliedPlan &&
            isVideoFilterGateReady(filterGate, engineGeneration, now, frame, camera.filterCount)
        ) return
        // Rebuilt from clear, so the overlay is drawn after the flip and stays readable.
        camera.clearFilters()
        // The flip is added before the overlay. That ordering is what keeps the overlay readable
        // on the front camera.
        if (plan.flipOutputHorizontally) camera.addFilter(FlipFilter())
        overlayFilter?.let(camera::addFilter)
        appliedPlan = plan
        // One queued action for the clear plus one per filter. With the front camera and an
        // overlay, the clear, the flip and the overlay make 3 actions, waited out over a 300 ms
        // drain window.
        filterGate = nextVideoFilterMutation(
            filterGate, engineGeneration, plan.expectedFilterCount, now, frame,
            queuedActionCount = 1 + plan.expectedFilterCount, drainWindowMs = FILTER_DRAIN_MS,
        )
    }

    /**
     * Decides from prefs and mode whether an overlay should be shown, and asks the load state to
     * start a load.
     */
    private fun refreshOverlay() {
        val url = prefs.getString("overlay_url", "").orEmpty()
        binding.overlayToggleButton.text = if (overlayEnabled) "OVERLAY: BẬT" else "OVERLAY: TẮT"
        // Only a manual live carries this overlay; offline recordings get theirs at export.
        if (!overlayEnabled || url.isBlank() || !manualMode()) {
            // The reset and the cleared filter mean the next syncVideoFilters plans without an
            // overlay and removes it.
            overlayLoad.reset()
            overlayFilter = null
            return
        }
        // A load starts only when request accepts this url. Otherwise the current state is kept.
        if (overlayLoad.request(url)) loadOverlay()
    }

    private fun loadOverlay() {
        // Returns when the state gives no attempt to start.
        val attempt = overlayLoad.beginLoad() ?: return
        // The client is attached once. Its callbacks look up the current attempt when they fire,
        // not the attempt that started the page.
        val view = overlayView ?: WebView(this).also { view ->
            overlayView = view
            view.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String) {
                    val current = overlayLoad.currentLoadAttempt() ?: return
                    if (!overlayLoad.markReady(current.generation)) return
                    overlayFilter = ViewFilter(view)
                    overlayFilterGeneration = engineGeneration
                    syncVideoFilters()
                    showNote("Overlay đã sẵn sàng")
                }

                override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                    // Errors of sub-resources are ignored. Only a main-frame error fails the
                    // attempt.
                    if (!request.isForMainFrame) return
                    overlayLoad.currentLoadAttempt()?.let { overlayFailed(overlayLoad.markFailed(it.generation)) }
                }
            }
        }
        view.loadUrl(attempt.url)
        // A timeout for this attempt's generation is posted. overlayFailed does nothing when
        // markFailed gives no plan.
        handler.postDelayed({ overlayFailed(overlayLoad.markFailed(attempt.generation)) }, attempt.timeoutMs)
    }

    /**
     * Shows the retry delay in whole seconds, so 15000 ms shows as 15 and 1500 ms as 1. The retry
     * goes ahead only if requestRetry still accepts the plan's generation.
     */
    private fun overlayFailed(plan: OverlayRetryPlan?) {
        plan ?: return
        overlayFilter = null
        showNote("Overlay chưa tải được, thử lại sau ${plan.delayMs / 1_000} giây")
        handler.postDelayed({ if (overlayLoad.requestRetry(plan.generation)) loadOverlay() }, plan.delayMs)
    }

    // A ready page whose filter went missing (a new renderer, a lost filter) is put back.
    private fun repairOverlayFilter() {
        // Without a WebView there is nothing to repair.
        val view = overlayView ?: return
        val rendererActive = !videoFilterRendererNeedsWarmup(camera.isOnPreview, camera.isStreaming)
        // While a mutation is pending, actualFilterCount goes in as null, so a chain that is still
        // draining is not compared.
        val pending = isVideoFilterMutationPending(
            filterGate, engineGeneration, SystemClock.uptimeMillis(), camera.frameSequence
        )
        // With no plan applied yet, one filter is expected.
        if (overlayFilterNeedsRepair(
                overlayEnabled = overlayEnabled,
                prepared = camera.isOnPreview,
                pageReady = overlayLoad.snapshot().phase == OverlayLoadPhase.READY,
                hasTrackedFilter = overlayFilter != null,
                trackedEngineGeneration = overlayFilterGeneration,
                currentEngineGeneration = engineGeneration,
                actualFilterCount = if (pending) null else camera.filterCount,
                expectedFilterCount = appliedPlan?.expectedFilterCount ?: 1,
                rendererActive = rendererActive,
            )
        ) {
            // Wraps the page again for the current engine generation. The null plan forces the
            // rebuild that follows.
            overlayFilter = ViewFilter(view)
            overlayFilterGeneration = engineGeneration
            appliedPlan = null
        }
    }

    /**
     * Stopping comes before starting: a recording or any outputs, including those of an auto live,
     * are stopped first. The offline setting wins over auto mode, and manual live is the fallback.
     */
    private fun onLivePressed() {
        when {
            recordingSession != null -> stopRecording("Đã dừng ghi")
            outputs.isNotEmpty() -> stopManualLive("Đã dừng Live")
            preflightPending -> showNote("Đang kiểm tra với máy chủ…")
            OfflineRecordingSettings.isEnabled(this) -> startRecording()
            prefs.getBoolean("auto_mode_enabled", false) ->
                showNote("Chế độ tự động: Admin bật và tắt Live từ trang quản trị")
            else -> startManualLive()
        }
    }

    /** The enabled urls of the three slots, by slot; null where a slot is off or not a stream url. */
    private fun manualTargets(): List<String?> = (1..URL_SLOTS).map { slot ->
        val url = prefs.getString(if (slot == 1) "rtmp_url" else "rtmp_url_$slot", "").orEmpty().trim()
        // Uri.parse failures become null, and such a url is dropped.
        val uri = runCatching { Uri.parse(url) }.getOrNull()
        // Slot 1 reads rtmp_url and is enabled by default; slots 2 and 3 read rtmp_url_2 and
        // rtmp_url_3 and are off by default. The list always has 3 entries, and a null keeps a
        // slot's position. For example, an https url gives null.
        url.takeIf {
            prefs.getBoolean("stream_${slot}_enabled", slot == 1) &&
                uri?.scheme?.lowercase() in setOf("rtmp", "rtmps", "srt") && !uri?.host.isNullOrBlank()
        }
    }

    /**
     * Checks run in this order: a valid url, pairing, camera. The live then starts only after the
     * server accepts a manual heartbeat.
     */
    private fun startManualLive() {
        saveFields()
        // Captured now. goLive uses these targets even if prefs change while the preflight runs.
        val targets = manualTargets()
        if (targets.all { it == null }) {
            return showNote("Chưa có URL RTMP/SRT hợp lệ nào được bật (rtmp://, rtmps:// hoặc srt://)")
        }
        if (!deviceCredentials.isPaired()) return showNote("Bắt buộc ghép và được Admin phê duyệt trước khi Live")
        if (!camera.isOnPreview) return showNote("Camera đang được ứng dụng khác sử dụng")
        preflightPending = true
        showNote("Đang kiểm tra với máy chủ…")
        // The server must know this device streams by hand before it goes live.
        val ordering = AutoliveHeartbeatOrdering.next()
        val body = JSONObject()
            .put("process_instance_id", ordering.processInstanceId)
            .put("heartbeat_sequence", ordering.sequence)
            .put("control_mode", "manual")
            .put("app_version", BuildConfig.VERSION_NAME)
        // Camera fields are added only when the facing maps to a known state.
        AutoliveHeartbeatCameraState.from(if (camera.isFrontCamera) "front" else "back")
            ?.topLevelFields()?.forEach { (key, value) -> body.put(key, value) }
        executor.execute {
            // A new API object is made per call. The call never throws, and a call that gets no
            // answer has httpCode 0.
            val response = AutoliveDeviceApi(this).control("heartbeat", body)
            val payload = response.payload()
            val reply = payload?.optJSONObject("heartbeat_ordering")
            // Accepted needs a 2xx answer and resolveManualPreflightAccepted. A heartbeat_ordering
            // reply without an accepted flag counts as not accepted.
            val accepted = response.isSuccessful() && resolveManualPreflightAccepted(
                payload?.optString("control_mode"), reply != null, reply?.optBoolean("accepted", false) == true
            )
            runOnUiThread {
                // Cleared before the destroyed check, so the flag never stays set.
                preflightPending = false
                if (isDestroyed) return@runOnUiThread
                if (accepted) goLive(targets)
                else showNote(response.message ?: "Máy chủ chưa cho phép Live thủ công, hãy thử lại")
            }
        }
    }

    /**
     * Shared by manual live and auto live. Auto live passes the command's target ids and logical
     * broadcast id, while manual ids fall back to manual-1, manual-2 and manual-3.
     */
    private fun goLive(targets: List<String?>, targetIds: List<String>? = null, broadcastId: String? = null) {
        // Records the live as requested in ManualLiveIntentStore. stopManualLive sets it back to
        // false.
        ManualLiveIntentStore.setRequested(this, true)
        val (width, height) = videoSize()
        // The encoder is prepared with the chosen quality, 1280×720 or 1920×1080, before any
        // output is added.
        camera.prepareVideo(width, height)
        val now = SystemClock.elapsedRealtime()
        // Keeps slot indexes across skipped slots. With slots 1 and 3 enabled, the outputs have
        // indexes 0 and 2 and the ids manual-1 and manual-3. The fallback id applies only where
        // targetIds has no entry at that index.
        outputs = targets.mapIndexedNotNull { index, url ->
            url?.let { Output(index, it, targetIds?.getOrNull(index) ?: "manual-${index + 1}") }
        }
        // For each output, the timeline and the watchdog start before the client is added and
        // connected.
        outputs.forEach { output ->
            timeline.startOrResume(output.targetId, broadcastId)
            watchdog.begin(output.index, now)
            camera.addOutput(output.client)
            output.client.connect(output.url)
        }
        // The guard is enabled before capture starts, then the router is told capture is active.
        musicGuard.setEnabled(true)
        commentary.start()
        audioRouter.setCaptureActive(true)
        liveStartedMs = now
        actionNote = null
        binding.liveButton.isActivated = true
        // The battery saver dims the screen to 0.05 for the live. stopManualLive gives control
        // back to the system.
        if (prefs.getBoolean("battery_saver_enabled", false)) setScreenBrightness(BATTERY_SAVER_BRIGHTNESS)
        renderStatus()
    }

    // Without [finish] (an auto live), each target's timeline stays until the server confirms the stop.
    private fun stopManualLive(note: String?, finish: Boolean = true) {
        audioRouter.setCaptureActive(false)
        commentary.stop()
        musicGuard.setEnabled(false)
        binding.musicGuardStatusText.text = ""
        outputs.forEach { output ->
            if (finish) timeline.finishLogicalBroadcast(output.targetId, output.counters())
            output.client.disconnect()
            camera.removeOutput(output.client)
        }
        // Emptying outputs ends live for this screen. Callbacks still on the way are then dropped
        // by onMain.
        outputs = emptyList()
        retryGate.reset()
        watchdog.reset()
        ManualLiveIntentStore.setRequested(this, false)
        binding.liveButton.isActivated = false
        binding.uploadStatsText.text = ""
        // BRIGHTNESS_OVERRIDE_NONE hands brightness back to the system setting.
        setScreenBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE)
        note?.let(::showNote)
    }

    private fun setScreenBrightness(value: Float) {
        // The window applies the change only when attributes are assigned again.
        window.attributes = window.attributes.apply { screenBrightness = value }
    }

    /**
     * Called once a tick, so kbps is the byte growth over about one second. 250000 bytes gives
     * 250000 × 8 / 1000 = 2000 kbps, with integer division.
     */
    private fun observeOutputs() {
        val now = SystemClock.elapsedRealtime()
        for (output in outputs) {
            val client = output.client
            output.kbps = (client.sentBytes - output.lastBytes) * 8 / 1_000
            output.lastBytes = client.sentBytes
            // mediaMs changes only when the timeline returns a sample.
            timeline.sample(output.targetId, output.counters())?.let { output.mediaMs = it.mediaElapsedMs }
            // The watchdog sees each output's streaming flag, bytes and video frames. It says
            // stuck when that output has stopped progressing past its deadline.
            val stuck = watchdog.observe(
                output.index, true, client.isStreaming, client.sentBytes, client.sentVideoFrames, now
            )
            // A retry in flight answers soon; only a silent output is started over.
            if (!stuck || !shouldKickSilentOutput(output.lastCallbackAtMs, now, ALIVE_WINDOW_MS)) continue
            // With a sibling still sending, the fault is this output's; otherwise all start over.
            if (healthySiblingOutput(output.index, URL_SLOTS) { watchdog.isProgressing(it, now) } != null) {
                // Only this output is started over.
                recreatePublisher(output)
            } else {
                // No healthy sibling is left, so every output starts over. The loop ends because
                // outputs were already handled.
                outputs.forEach(::recreatePublisher)
                break
            }
        }
    }

    /**
     * Replaces a stuck output's client with a new one on the same url and slot.
     */
    private fun recreatePublisher(output: Output) {
        output.client.disconnect()
        camera.removeOutput(output.client)
        // Runs after the old client is removed but before it is replaced, so the counters are
        // those of the client being dropped.
        timeline.publisherRecreated(output.targetId, output.counters())
        output.client = output.newClient()
        // A zero base makes the next kbps count from the new client's start.
        output.lastBytes = 0L
        // The recreate counts as a callback, so the silence window starts again from now.
        output.lastCallbackAtMs = SystemClock.elapsedRealtime()
        retryGate.reset(output.index)
        // The watchdog gets a new deadline, so the new client has its full time to connect.
        watchdog.restartDeadline(output.index, SystemClock.elapsedRealtime())
        camera.addOutput(output.client)
        output.client.connect(output.url)
    }

    /** One output of a manual live; its callbacks come on the output's thread. */
    private inner class Output(val index: Int, val url: String, val targetId: String) : ConnectChecker {
        /**
         * Replaced by recreatePublisher. Every client is created with this Output as its
         * ConnectChecker.
         */
        var client = newClient()
        /**
         * 0 until the first callback arrives.
         */
        var lastCallbackAtMs = 0L
        /**
         * The Vietnamese status shown for this target. Every callback through onMain replaces it.
         */
        var state = "đang kết nối…"
        var lastBytes = 0L
        var kbps = 0L
        var mediaMs = 0L

        fun newClient(): StreamClient = if (url.startsWith("srt://", true)) SrtClient(this) else RtmpClient(this)

        /**
         * Frame counts come from the current client, with FPS fixed at 30.
         */
        fun counters() = PublisherMediaCounters(client.sentAudioFrames, client.sentVideoFrames, FPS)

        /**
         * Marks the start of a connection attempt for the watchdog's connect timing.
         */
        override fun onConnectionStarted(url: String) = onMain("đang kết nối…") {
            watchdog.connectionStarted(index, SystemClock.elapsedRealtime())
        }

        /**
         * A success clears the retry gate and records the byte and frame baseline for the watchdog
         * and the timeline.
         */
        override fun onConnectionSuccess() = onMain("đang phát") {
            retryGate.connectionSucceeded(index)
            watchdog.connectionSucceeded(index, client.sentBytes, client.sentVideoFrames, SystemClock.elapsedRealtime())
            timeline.connectionSucceeded(targetId, counters())
        }

        /**
         * Failure and disconnect take the same retry path.
         */
        override fun onConnectionFailed(reason: String) = onMain("lỗi kết nối ($reason), đang thử lại") { retry() }

        override fun onDisconnect() = onMain("mất kết nối, đang thử lại") { retry() }

        // One retry at a time; the watchdog times the whole outage.
        private fun retry() {
            // Returns when a retry for this slot is already waiting.
            if (!retryGate.tryStartRetry(index)) return
            timeline.reconnectStarted(targetId, counters())
            watchdog.retryStarted(index, SystemClock.elapsedRealtime())
            handler.postDelayed({
                // The delayed connect is skipped if this output was stopped or replaced meanwhile.
                // It uses the client of that moment, which may be a recreated one.
                if (this in outputs) {
                    retryGate.connectionStarted(index)
                    client.connect(url)
                }
            }, RETRY_DELAY_MS)
        }

        /**
         * Callbacks arrive on stream threads. Here they move to the main thread and are dropped
         * once the output has left outputs.
         */
        private fun onMain(newState: String, action: () -> Unit) = runOnUiThread {
            if (this !in outputs) return@runOnUiThread
            lastCallbackAtMs = SystemClock.elapsedRealtime()
            state = newState
            action()
            renderStatus()
        }
    }

    /**
     * Prunes old sessions, checks the free space, creates a session folder and starts segmented
     * MP4 recording.
     */
    private fun startRecording() {
        if (!camera.isOnPreview) return showNote("Camera đang được ứng dụng khác sử dụng")
        saveFields()
        // Old sessions make room first; the running one is never pruned.
        if (recordingStore.freeBytes() < OfflineRecordingSettings.AUTO_DELETE_BELOW_FREE_BYTES) {
            recordingStore.pruneOldRecordings(
                OfflineRecordingSettings.AUTO_DELETE_BELOW_FREE_BYTES,
                OfflineRecordingSettings.activeSessionId
            )
        }
        // Checked again after pruning, so a prune that freed enough space lets the recording
        // start.
        if (recordingStore.freeBytes() < OfflineRecordingSettings.MIN_FREE_BYTES_TO_START) {
            return showNote("Bộ nhớ còn dưới 1,5 GB: hãy xuất hoặc xóa bản ghi cũ trước khi ghi")
        }
        val (width, height) = videoSize()
        // A failure to create the session shows its message and starts nothing.
        val session = runCatching { recordingStore.createSession(offlineAssignment(), width, height) }
            .getOrElse { return showNote(it.message ?: "Không tạo được thư mục ghi hình") }
        recordingSession = session
        // Published for pruneOldRecordings, which receives it as the session to keep.
        OfflineRecordingSettings.activeSessionId = session.id
        // Local to this recording, so each session's files start again at segment-001.mp4, then
        // segment-002.mp4.
        var segmentIndex = 0
        camera.prepareVideo(width, height)
        // Each closed segment is appended to the session's list with its start and duration.
        camera.setRecordController(SegmentedMp4RecordController(
            nextSegmentFile = { File(session.directory, "segment-%03d.mp4".format(++segmentIndex)) },
            onSegmentClosed = { file, startMs, durationMs ->
                recordingStore.appendSegment(session, OfflineSegment(file.name, startMs, durationMs))
            },
        ))
        camera.startRecord(session.directory.path, object : RecordController.Listener {
            override fun onStatusChange(status: RecordController.Status) = Unit

            // Errors arrive off the main thread. They stop the recording only if it is still
            // running.
            override fun onError(e: Exception) {
                runOnUiThread { if (recordingSession != null) stopRecording("Lỗi ghi hình: ${e.message}") }
            }
        })
        recordingStartedMs = SystemClock.elapsedRealtime()
        actionNote = null
        binding.liveButton.isActivated = true
        renderStatus()
    }

    /**
     * Stops the recording only. Outputs and audio are left as they are.
     */
    private fun stopRecording(note: String?) {
        camera.stopRecord()
        recordingSession = null
        OfflineRecordingSettings.activeSessionId = null
        binding.liveButton.isActivated = false
        note?.let(::showNote)
    }

    // The admin's assignment while paired, else the one the overlay link names.
    private fun offlineAssignment(): OfflineAssignment =
        serverAssignment?.takeIf { it.complete }
            ?: OfflineAssignment.fromOverlayUrl(prefs.getString("overlay_url", null)) ?: OfflineAssignment(null, null)

    /**
     * Any stored quality other than 1080p gives 720p.
     */
    private fun videoSize(): Pair<Int, Int> =
        if (prefs.getString("quality", "720p") == "1080p") 1920 to 1080 else 1280 to 720

    /**
     * The note stays until another note replaces it or a live or recording starts.
     */
    private fun showNote(note: String) {
        actionNote = note
        renderStatus()
    }

    /**
     * The offline setting outranks auto mode.
     */
    private fun modeLabel(): String = when {
        OfflineRecordingSettings.isEnabled(this) -> "Ghi offline"
        prefs.getBoolean("auto_mode_enabled", false) -> "Tự động (AutoLive)"
        else -> "Thủ công"
    }

    /**
     * Rebuilt in full on every call: by each tick, by answers and by callbacks.
     */
    private fun renderStatus() {
        binding.statusText.text = buildString {
            append("Chế độ: ").append(modeLabel())
            append(
                if (deviceCredentials.isPaired()) "\n✓ Thiết bị đã được Admin phê duyệt"
                else "\n⚠ Chưa ghép thiết bị: vào Cài đặt để quét QR trước khi Live"
            )
            autoliveStatus()?.let { append('\n').append(it) }
            if (!camera.isOnPreview) append("\nCamera đang được ứng dụng khác sử dụng")
            recordingSession?.let { session ->
                val seconds = (SystemClock.elapsedRealtime() - recordingStartedMs) / 1_000
                // 3725 s shows as 01:02:05.
                append("\n● Đang ghi %02d:%02d:%02d • Phiên %s".format(seconds / 3600, seconds / 60 % 60, seconds % 60, session.id))
            }
            if (outputs.isNotEmpty()) {
                val seconds = (SystemClock.elapsedRealtime() - liveStartedMs) / 1_000
                // Counted from liveStartedMs, so recreating an output does not reset it.
                append("\n● LIVE %02d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60))
                outputs.forEach { append("\nĐích ${it.index + 1}: ${it.state}") }
                // Shows media time as minutes and seconds, with minutes that never wrap. 125000 ms
                // shows as 2:05.
                binding.uploadStatsText.text = outputs.joinToString("\n") {
                    "Đích ${it.index + 1} ▲ ${it.kbps} kbps • đã phát ${it.mediaMs / 60_000}:%02d".format(it.mediaMs / 1_000 % 60)
                }
            }
            actionNote?.let { append('\n').append(it) }
            updateNote?.let { append('\n').append(it) }
        }
        // A running recording counts as offline even after the setting is switched off.
        val offline = OfflineRecordingSettings.isEnabled(this) || recordingSession != null
        binding.streamButton.text = when {
            recordingSession != null -> "DỪNG GHI"
            outputs.isNotEmpty() -> "DỪNG LIVE"
            offline -> "BẮT ĐẦU GHI"
            else -> "BẮT ĐẦU LIVE"
        }
        binding.assignmentInfoText.visibility = if (offline || autoMode()) View.VISIBLE else View.GONE
        // A running recording shows its own assignment. Otherwise auto mode shows the server's,
        // and anything else shows offlineAssignment.
        val assignment = recordingSession?.assignment ?: serverAssignment?.takeIf { autoMode() } ?: offlineAssignment()
        // Names fall back to ids when the server sent none.
        binding.assignmentInfoText.text =
            if (assignment.complete) "Giải ${assignment.tournamentName ?: assignment.tournamentId} • Sân ${assignment.courtName ?: assignment.courtId}"
            else "Chưa có giải và sân được gán"
    }

    /**
     * Manual means neither offline recording nor auto mode.
     */
    private fun manualMode() =
        !OfflineRecordingSettings.isEnabled(this) && !prefs.getBoolean("auto_mode_enabled", false)

    private fun loadFields() {
        // The url fields are shown only in manual mode.
        listOf(binding.urlLayout, binding.url2Layout, binding.url3Layout).forEach {
            it.visibility = if (manualMode()) View.VISIBLE else View.GONE
        }
        binding.urlInput.setText(prefs.getString("rtmp_url", ""))
        binding.url2Input.setText(prefs.getString("rtmp_url_2", ""))
        binding.url3Input.setText(prefs.getString("rtmp_url_3", ""))
        binding.overlayUrlInput.setText(prefs.getString("overlay_url", ""))
        // Passing false keeps the dropdown from filtering its items by this text.
        binding.qualityInput.setText(qualities[if (prefs.getString("quality", "720p") == "1080p") 1 else 0], false)
    }

    // Saves the fields under the same keys and rules as SettingsActivity.
    private fun saveFields() {
        // Urls are always saved trimmed, even when empty or invalid; manualTargets filters them at
        // start.
        val editor = prefs.edit()
            .putString("rtmp_url", binding.urlInput.text?.toString()?.trim().orEmpty())
            .putString("rtmp_url_2", binding.url2Input.text?.toString()?.trim().orEmpty())
            .putString("rtmp_url_3", binding.url3Input.text?.toString()?.trim().orEmpty())
        // The overlay url is stored only when blank or https with a host. Otherwise the field
        // shows an error and the stored value stays.
        val overlayUrl = binding.overlayUrlInput.text?.toString()?.trim().orEmpty()
        val overlayUri = runCatching { Uri.parse(overlayUrl) }.getOrNull()
        if (overlayUrl.isBlank() || (overlayUri?.scheme.equals("https", true) && !overlayUri?.host.isNullOrBlank())) {
            binding.overlayUrlLayout.error = null
            editor.putString("overlay_url", overlayUrl)
        } else {
            binding.overlayUrlLayout.error = "Hãy nhập link HTTPS đầy đủ"
        }
        // apply writes asynchronously. Later reads in this process still see the new values.
        editor.apply()
    }

    // Auto mode: heartbeats keep the admin server informed, and their answers bring its config,
    // the camera it holds and whether live is allowed; realtime wakes bring a heartbeat sooner.
    private val wakeGate = AutoliveRealtimeWakeGate()
    /**
     * Set by startAutolive. stopAutolive releases it but does not null it.
     */
    private var wakeClient: AutoliveRealtimeWakeClient? = null
    /**
     * Marks one fresh heartbeat in flight, from send to answer. Frozen retries keep it set, and
     * the wake gate reads it.
     */
    private var heartbeatBusy = false
    /**
     * The last config revision fully applied. Each fresh heartbeat reports it, and onWake gives it
     * to the gate as a number, or null when it is not numeric.
     */
    private var appliedRevision: String? = null
    /**
     * The assignment from the server's config. It is used for offline sessions only when complete.
     */
    private var serverAssignment: OfflineAssignment? = null
    private var liveLink: String? = null
    /**
     * Null until an answer has settled it, and shown meanwhile as still connecting. Only true
     * allows a start command.
     */
    private var liveAllowed: Boolean? = null
    // Bumped by every camera switch, so an answer to a heartbeat sent before one does not undo it.
    private var cameraSelection = 0
    /**
     * Set by a manual switch and cleared once the server acknowledges the reported camera.
     */
    private var cameraSwitchedByHand = false

    /**
     * Registers the wake client with the current descriptor, wires the copy button and starts the
     * heartbeat loop.
     */
    private fun startAutolive() {
        wakeClient = AutoliveRealtimeWakeClient(::onWake).also {
            AutoliveRealtimeWakeRegistry.attach(it)
            it.updateDescriptor(realtimeDescriptor())
        }
        binding.copyLiveLinkButton.setOnClickListener { copyLiveLink() }
        handler.post(heartbeatTick)
        // Runs once per creation. A report found here is sent only while paired.
        sendCrashReport()
    }

    /**
     * Both heartbeat runnables are removed before the wake client is detached and released.
     */
    private fun stopAutolive() {
        handler.removeCallbacks(heartbeatTick)
        handler.removeCallbacks(wakeHeartbeat)
        wakeClient?.let {
            AutoliveRealtimeWakeRegistry.detach(it)
            it.release()
        }
    }

    /**
     * Offline recording overrides the auto setting.
     */
    private fun autoMode() = !OfflineRecordingSettings.isEnabled(this) && prefs.getBoolean("auto_mode_enabled", false)

    /**
     * Parsed again on each call. Malformed stored JSON gives null, and the callers then use their
     * defaults.
     */
    private fun realtimeDescriptor(): AutoliveRealtimeDescriptor? = deviceCredentials.realtimeDescriptorJson()
        ?.let { runCatching { AutoliveRealtimeDescriptor.parse(JSONObject(it)) }.getOrNull() }

    // The fallback heartbeat, at the stored descriptor's interval.
    private val heartbeatTick = object : Runnable {
        // Without a descriptor, the gate gets a 2 s minimum interval and the loop waits 30 s. The
        // loop runs in every mode; sendHeartbeat returns unless auto mode and pairing hold.
        override fun run() {
            val descriptor = realtimeDescriptor()
            wakeGate.updateMinimumRefreshInterval(descriptor?.minimumRefreshIntervalSeconds ?: 2)
            sendHeartbeat()
            handler.postDelayed(this, (descriptor?.fallbackHeartbeatSeconds ?: 30) * 1_000L)
        }
    }

    /**
     * Sends a fresh heartbeat for a wake. It is never posted twice, since scheduling removes the
     * one pending.
     */
    private val wakeHeartbeat = Runnable { sendHeartbeat() }

    private fun onWake(wake: AutoliveRealtimeWake) {
        // The gate decides from the wake and the applied revision whether a wake heartbeat is
        // needed.
        if (wakeGate.offer(wake, appliedRevision?.toLongOrNull())) scheduleWakeHeartbeat()
    }

    // A pending wake waits for the heartbeat lane and the gate's minimum interval.
    private fun scheduleWakeHeartbeat() {
        // A null delay schedules nothing, and a scheduled wake heartbeat replaces any earlier one.
        val delay = wakeGate.delayUntilEligible(SystemClock.uptimeMillis(), heartbeatBusy) ?: return
        handler.removeCallbacks(wakeHeartbeat)
        handler.postDelayed(wakeHeartbeat, delay)
    }

    /**
     * One heartbeat at a time: [frozen] (a body and the camera selection it was built under) is
     * resent unchanged; otherwise a fresh one is built. Both only in auto mode on a paired device.
     */
    private fun sendHeartbeat(frozen: Pair<JSONObject, Int>? = null) {
        // A frozen retry skips the busy check because it continues the heartbeat already in
        // flight.
        if (isDestroyed || frozen == null && heartbeatBusy) return
        // Busy is reset from mode and pairing on each call, so leaving auto mode or unpairing
        // clears it.
        heartbeatBusy = autoMode() && deviceCredentials.isPaired()
        if (!heartbeatBusy) return
        // Only fresh heartbeats reset the gate's timing.
        if (frozen == null) wakeGate.onFreshHeartbeatStarted(SystemClock.uptimeMillis())
        // The body and the camera selection are taken together, on the main thread, before the
        // call.
        val (body, selection) = frozen ?: (heartbeatBody() to cameraSelection)
        executor.execute {
            val response = AutoliveDeviceApi(this).control("heartbeat", body)
            runOnUiThread { onHeartbeatAnswer(body, selection, response) }
        }
    }

    /**
     * Each fresh body uses up a new sequence number. streams lists only outputs whose timeline
     * returns a sample.
     */
    private fun heartbeatBody(): JSONObject {
        val ordering = AutoliveHeartbeatOrdering.next()
        val streams = outputs.mapNotNull { output ->
            timeline.sample(output.targetId, output.counters())?.let {
                JSONObject().put("target_id", output.targetId).put("publisher_epoch_id", it.publisherEpochId)
                    .put("reconnect_epoch", it.reconnectEpoch).put("media_elapsed_ms", it.mediaElapsedMs)
            }
        }
        // JSONObject.put with a null value removes the key. A null applied revision or session id
        // is left out of the body, not sent as null.
        val body = JSONObject()
            .put("process_instance_id", ordering.processInstanceId)
            .put("heartbeat_sequence", ordering.sequence)
            .put("control_mode", "auto")
            .put("app_version", BuildConfig.VERSION_NAME)
            .put("applied_config_revision", appliedRevision)
            .put("session_id", deviceCredentials.activeLiveSession())
            .put("camera_changed_by_hand", cameraSwitchedByHand)
            .put("streams", JSONArray(streams))
        AutoliveHeartbeatCameraState.from(facing())?.topLevelFields()?.forEach { (key, value) -> body.put(key, value) }
        return body
    }

    private fun onHeartbeatAnswer(body: JSONObject, selection: Int, response: AutoliveDeviceApi.Response) {
        if (isDestroyed) return
        // Decided from the status, the error code and whether the body parsed.
        val disposition = autoliveHeartbeatDisposition(response.httpCode, response.errorCode, response.json != null)
        if (disposition == AutoliveHeartbeatDisposition.RETRY_FROZEN) {
            // The same body is resent after 5 s and busy stays set, so fresh heartbeats wait.
            handler.postDelayed({ sendHeartbeat(body to selection) }, HEARTBEAT_RETRY_MS)
            return
        }
        heartbeatBusy = false
        // The answered body is dropped and a fresh one is sent at once.
        if (disposition == AutoliveHeartbeatDisposition.DISCARD_AND_SEND_FRESH) return sendHeartbeat()
        val payload = response.payload()
        val ordering = payload?.optJSONObject("heartbeat_ordering")
        when {
            // Revoked pairing: credentials are cleared only if the answer belongs to the current
            // epoch, and the server-derived state is dropped.
            AutoliveDeviceAuthPolicy.shouldClearPairing(response.httpCode, response.errorCode) -> {
                // The epoch keeps a late answer for an earlier pairing from clearing a newer one.
                val cleared = deviceCredentials.clearPairingIfCredentialEpochCurrent(response.credentialEpoch)
                // Returns before rescheduling and rendering.
                if (cleared == DeviceCredentialStore.CredentialClearResult.STALE_EPOCH) return
                appliedRevision = null
                serverAssignment = null
                liveLink = null
                liveAllowed = null
                showNote("Thiết bị đã bị Admin thu hồi, hãy ghép lại trong Cài đặt")
            }
            // A failed or bodyless answer shows the server's message, if any, and changes nothing
            // else.
            !response.isSuccessful() || payload == null -> response.message?.let(::showNote)
            // Answers for older credentials are ignored.
            !deviceCredentials.isCredentialEpochCurrent(response.credentialEpoch) -> Unit
            // A missing accepted flag counts as accepted. On rejection the ordering recovers from
            // this body's process id and the server's accepted sequence, then a fresh heartbeat
            // goes at once.
            ordering?.optBoolean("accepted", true) == false -> {
                AutoliveHeartbeatOrdering.recoverRejected(
                    body.getString("process_instance_id"),
                    ordering.optString("status") == "retired_process",
                    ordering.optLong("accepted_sequence"),
                )
                return sendHeartbeat()
            }
            else -> {
                // Only an explicit live_allowed changes the flag here.
                applyLiveAllowed(payload, legacy = false)
                // Compares with the facing this body reported and the selection it was built
                // under.
                applyCameraSync(payload.optJSONObject("camera_sync"), body.getString(AutoliveHeartbeatCameraState.CAMERA_FACING_FIELD), selection)
                applyServerConfig(
                    payload.optString("config_revision"), payload.optJSONObject("config") ?: JSONObject(),
                    payload.optJSONObject("update_required"), payload.optBoolean("stale_revision"), selection,
                )
                // Commands are followed last, after live_allowed is updated, because a start needs
                // it to be true.
                followAutoliveCommands(payload, response.credentialEpoch)
            }
        }
        scheduleWakeHeartbeat()
        renderStatus()
    }

    // A heartbeat answer without an explicit field leaves the last word; a config may carry only the older flags.
    private fun applyLiveAllowed(payload: JSONObject, legacy: Boolean) {
        val nested = payload.optJSONObject("config") ?: JSONObject()
        val key = "live_allowed"
        liveAllowed = if (legacy) resolveAutoliveLiveAllowed(
            nested.has(key), nested.optBoolean(key), payload.has(key), payload.optBoolean(key),
            payload.has("enabled"), payload.optBoolean("enabled"), payload.optBoolean("is_enabled"),
        ) else resolveExplicitAutoliveLiveAllowed(nested.has(key), nested.optBoolean(key), payload.has(key), payload.optBoolean(key))
            ?: liveAllowed
    }

    // The server acknowledges the camera a heartbeat reported, or names the one it holds instead.
    private fun applyCameraSync(sync: JSONObject?, sentFacing: String, selection: Int) {
        sync ?: return
        // Null when the preview is not running.
        val actual = facing().takeIf { camera.isOnPreview }
        val authoritative = sync.optString("authoritative_facing")
        if (isCurrentLocalCameraSyncAcknowledged(
                sync.optString("status"), sync.optString("reported_facing"), authoritative,
                sentFacing, selection, cameraSelection, facing(), actual,
            )
        ) {
            // The server has the camera this device chose, so the manual switch no longer needs
            // reporting.
            cameraSwitchedByHand = false
        } else if (shouldApplyHeartbeatCameraAuthority(sentFacing, selection, cameraSelection, facing(), actual, null)) {
            // Switches only when the authoritative facing maps to a known state.
            AutoliveHeartbeatCameraState.from(authoritative)?.let { switchCameraTo(it.cameraFacing) }
        }
    }

    /**
     * Applies the sections of a revision not older than the applied one; when a required one is
     * missing, the whole config is fetched. The revision counts as applied once its camera took
     * effect with nothing changed meanwhile, and a new one is acknowledged at once.
     */
    private fun applyServerConfig(revision: String?, sections: JSONObject, required: JSONObject?, staleRevision: Boolean, selection: Int) {
        // With applied revision 9, revision 12 applies but 8 does not. Non-numeric revisions apply
        // only when equal.
        if (!shouldApplyAutoliveServerRevision(revision, appliedRevision)) return
        val assignment = sections.optJSONObject("assignment")
        val capture = sections.optJSONObject("capture")
        val commentary = sections.optJSONObject("commentary")
        val captureRequired = required?.optBoolean("capture") == true
        // Decides which present sections apply and whether a required one is missing.
        val policy = autoliveServerSectionPolicy(
            assignment != null, capture != null, commentary != null,
            required?.optBoolean("assignment") == true, captureRequired, required?.optBoolean("commentary") == true,
        )
        if (policy.applyAssignment && assignment != null) {
            val tournament = assignment.optJSONObject("tournament")
            val court = assignment.optJSONObject("court")
            // Ids of 0 or less, or missing, become null, and blank names become null.
            serverAssignment = OfflineAssignment(
                tournament?.optLong("id")?.takeIf { it > 0 }, court?.optLong("id")?.takeIf { it > 0 },
                tournament?.optString("name")?.ifBlank { null }, court?.optString("name")?.ifBlank { null },
            )
            // The link that copyLiveLink copies. A blank one is stored as null.
            liveLink = assignment.optString("live_url").ifBlank { null }
        }
        if (policy.applyCommentary && commentary != null) {
            val input = AudioInputMode.fromStoredValue(commentary.optString("audio_input_mode"))
            // This method only writes the pref. The router gets the mode from prefs in onCreate
            // and onResume.
            prefs.edit().putString("audio_input_mode", input.storedValue).apply()
        }
        // Returns before the camera and the completion steps, so the revision is not recorded
        // until the fetched config applies.
        if (policy.needsCanonicalRefresh) return fetchConfig()
        // The server camera applies only if shouldApplyServerCameraFromHeartbeat allows it for
        // this selection, the required capture and the stale flag.
        val target = AutoliveHeartbeatCameraState.from(capture?.optString("camera_facing"))?.cameraFacing
            ?.takeIf { shouldApplyServerCameraFromHeartbeat(selection, cameraSelection, captureRequired, staleRevision) }
        target?.let(::switchCameraTo)
        // The capture state when the config applied, compared again in the posted check.
        val requested = captureCompletion(revision)
        // The switch shows from the next frame; a switch by hand or a new camera engine meanwhile wins.
        handler.post {
            // Completes only if the camera reached the target and the capture state still allows
            // it.
            if ((target == null || target == facing()) && shouldCompleteAutoliveCapture(requested, captureCompletion(appliedRevision))) {
                val before = appliedRevision
                // Keeps the higher of the two, so a late lower revision cannot lower it.
                appliedRevision = newerAutoliveServerRevision(appliedRevision, revision)
                // A revision differing from the one before is acknowledged with a fresh heartbeat
                // at once.
                if (shouldImmediatelyAcknowledgeAutoliveRevision(revision, before)) sendHeartbeat()
                renderStatus()
            }
        }
    }

    // The camera engine stands for the stream attempt: a capture change begun before a restart lapses.
    private fun captureCompletion(revision: String?) = AutoliveCaptureCompletion(
        revision, engineGeneration, deviceCredentials.activeLiveSession(), cameraSelection,
        deviceCredentials.credentialSnapshot().epoch,
    )

    /**
     * The canonical config is read from the whole data object. It has no required flags and uses
     * the current camera selection.
     */
    private fun fetchConfig() {
        executor.execute {
            val response = AutoliveDeviceApi(this).control("config")
            runOnUiThread {
                val data = response.payload()
                if (isDestroyed || !response.isSuccessful() || data == null ||
                    !deviceCredentials.isCredentialEpochCurrent(response.credentialEpoch)
                ) return@runOnUiThread
                // legacy lets live_allowed come from the older enabled flags.
                applyLiveAllowed(data, legacy = true)
                applyServerConfig(data.optString("config_revision"), data, null, false, cameraSelection)
                renderStatus()
            }
        }
    }

    /**
     * The facing value reported in heartbeats and compared with the server's.
     */
    private fun facing() = if (camera.isFrontCamera) AutoliveHeartbeatCameraState.FRONT else AutoliveHeartbeatCameraState.BACK

    /**
     * Does nothing when already facing the target or without a preview. Otherwise it bumps the
     * selection, so older answers cannot undo the switch.
     */
    private fun switchCameraTo(target: String) {
        if (target == facing() || !camera.isOnPreview) return
        camera.switchCamera()
        cameraSelection++
        syncVideoFilters()
    }

    // Reported in the next heartbeat, so the server takes it over the camera it holds.
    private fun onCameraSwitchedByHand() {
        // Bumped as in switchCameraTo. Only this path sets the manual flag.
        cameraSelection++
        cameraSwitchedByHand = true
    }

    /**
     * Shown only in auto mode on a paired device. A null revision shows a dash.
     */
    private fun autoliveStatus(): String? = when {
        !autoMode() || !deviceCredentials.isPaired() -> null
        liveAllowed == null -> "Đang kết nối với Admin…"
        else -> "Cấu hình Admin: ${appliedRevision ?: "—"} • " +
            if (liveAllowed == true) "được phép Live" else "Admin chưa cho phép Live"
    }

    private fun copyLiveLink() {
        // Without a link from the server, a note says so.
        val link = liveLink ?: return showNote("Admin chưa gửi link Live cho thiết bị này")
        getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("Link Live", link))
        showNote("Đã sao chép link Live")
    }

    // The last crash report goes to the server; clear keeps a newer one written meanwhile.
    private fun sendCrashReport() {
        val report = UncaughtCrashRecorder.pendingReport(this) ?: return
        if (!deviceCredentials.isPaired()) return
        executor.execute {
            val response = AutoliveDeviceApi(this).control("crash_report", JSONObject().put("report", report))
            if (response.isSuccessful()) UncaughtCrashRecorder.clear(this, report)
        }
    }

    // Auto live: the server's commands start and stop the outputs; a stop's final heartbeat is kept
    // durably and sent until the server confirms it; a session an earlier process left is reconciled.
    private val timelineStore by lazy { AndroidPublisherMediaTimelineStore(this) }
    /**
     * A separate lane from heartbeatBusy, so a stop heartbeat and a regular heartbeat can be in
     * flight together.
     */
    private var stopHeartbeatBusy = false
    /**
     * Keeps a single recover_session call in flight.
     */
    private var reconciling = false

    // The first command of these actions whose id was not handled yet.
    private fun newAutoliveCommand(payload: JSONObject, vararg actions: String): JSONObject? {
        // Matches action, or type when action is blank, trimmed and lowercased. Only the first
        // match is checked, and it is looked up under actions[0], so live_stop is recorded as
        // stop_live.
        val commands = payload.optJSONArray("commands") ?: return null
        return (0 until commands.length()).mapNotNull(commands::optJSONObject).firstOrNull { command ->
            command.optString("action").ifBlank { command.optString("type") }.trim().lowercase() in actions
        }?.takeUnless { deviceCredentials.wasCommandHandled(actions[0], it.optString("id")) }
    }

    /** Follows the commands of a heartbeat or recovery answer; a start waits for live to be allowed. */
    private fun followAutoliveCommands(payload: JSONObject, epoch: Long?) {
        // A stop wins over a start in the same answer.
        val stop = newAutoliveCommand(payload, "stop_live", "live_stop")
        val start = newAutoliveCommand(payload, "start_live", "live_start")
        if (hasExplicitAutoliveStopCommand(payload) && stop != null) {
            stopAutoliveSession(stop, epoch)
        } else if (hasExplicitAutoliveStartCommand(payload) && start != null && liveAllowed == true) {
            startAutoliveSession(start, epoch)
        }
        // A screenshot command is followed whatever happened to start or stop.
        newAutoliveCommand(payload, "capture_screenshot")?.let { sendScreenshot(it.optString("id"), epoch) }
    }

    /**
     * Up to three destinations are used. The start needs a session id, at least one destination,
     * no running outputs and a running preview.
     */
    private fun startAutoliveSession(command: JSONObject, epoch: Long?) {
        val session = command.optString("session_id").trim()
        val destinations = command.optJSONArray("destinations") ?: JSONArray()
        val targets = (0 until minOf(destinations.length(), URL_SLOTS)).mapNotNull(destinations::optJSONObject)
        if (session.isBlank() || targets.isEmpty() || outputs.isNotEmpty() || !camera.isOnPreview) return
        // Refused while a stop is pending: the command comes again once the stop is confirmed.
        if (!deviceCredentials.saveActiveLiveSession(session, command.optString("id"), epoch)) return
        // Marked handled only once the session was saved.
        deviceCredentials.markCommandHandledIfCredentialEpochCurrent("start_live", command.optString("id"), epoch)
        // The logical broadcast id falls back to the session id.
        goLive(targets.map { it.optString("url") }, targets.map { it.optString("target_id") },
            command.optString("logical_broadcast_id").ifBlank { session })
    }

    // With no session here (one an earlier process left and released), the command's is reported stopped.
    private fun stopAutoliveSession(command: JSONObject, epoch: Long?) {
        // The local active session wins over the command's. With neither, nothing happens.
        val session = deviceCredentials.activeLiveSession() ?: command.optString("session_id").trim().ifBlank { return }
        // A stop without a reason counts as operator_stop.
        val reason = command.optString("reason").ifBlank { "operator_stop" }
        val commandId = command.optString("id")
        // A configuration stop while live stays allowed goes live again once confirmed.
        val resume = isAutoliveStopRestartSafe(reason) && liveAllowed == true
        // A refused transition leaves everything as it was and the command is not marked.
        if (!deviceCredentials.transitionActiveSessionToPendingStop(
                session, reason, commandId, deviceCredentials.activeLiveStartCommandId(), resume, epoch,
            )
        ) return
        deviceCredentials.markCommandHandledIfCredentialEpochCurrent("stop_live", commandId, epoch)
        // Kept before the outputs stop, so the body's streams still carry their last samples.
        keepStopHeartbeat(session, reason, resume, epoch ?: deviceCredentials.credentialSnapshot().epoch)
        // finish=false leaves each timeline open until the server confirms the stop.
        stopManualLive("Admin đã dừng Live", finish = false)
        watchTeardown()
        sendStopHeartbeat()
    }

    // The final heartbeat with the outputs' last media times, frozen: one body names the session,
    // the detached one reports the stop without it.
    private fun keepStopHeartbeat(session: String, reason: String, resume: Boolean, epoch: Long) {
        // Built from a fresh heartbeat body, so it uses up a new sequence number.
        val exact = heartbeatBody().put("session_id", session).put("live_state", "stopped").put("stop_reason", reason)
        // A copy of the same body without session_id.
        val detached = JSONObject(exact.toString()).apply { remove("session_id") }
        timelineStore.savePendingStop(PendingPublisherStopTimeline(
            session, resume, exact.getJSONArray("streams"), exact.toString(), detached.toString(), epoch,
        ))
    }

    /**
     * One stop heartbeat at a time. The body always comes from the store, so it survives a process
     * restart.
     */
    private fun sendStopHeartbeat(detached: Boolean = false) {
        if (stopHeartbeatBusy || isDestroyed || !deviceCredentials.isPaired()) return
        // The pending stop in credentials names the session, and the timeline store keeps its
        // bodies.
        val pending = deviceCredentials.pendingLiveStop()?.let { timelineStore.loadPendingStop(it.first) } ?: return
        stopHeartbeatBusy = true
        val body = JSONObject(if (detached) pending.detachedHeartbeatBodyJson else pending.exactHeartbeatBodyJson)
        executor.execute {
            val response = AutoliveDeviceApi(this).control("heartbeat", body)
            runOnUiThread {
                stopHeartbeatBusy = false
                if (!isDestroyed) onStopHeartbeatAnswer(pending, body, response, detached)
            }
        }
    }

    private fun onStopHeartbeatAnswer(
        pending: PendingPublisherStopTimeline, body: JSONObject, response: AutoliveDeviceApi.Response, detached: Boolean,
    ) {
        // The refreeze restamps stored bodies with a new ordering snapshot and session id.
        val refreeze = AutoliveDeviceApi(this)::refreezeHeartbeatBody
        val ordering = response.payload()?.optJSONObject("heartbeat_ordering")
        val authoritative = response.payload()?.optString("authoritative_session_id")?.trim().orEmpty()
        // The server no longer knows the session: the detached body reports the stop.
        val sessionGone = response.errorCode == "AUTOLIVE_SESSION_NOT_ACTIVE"
        when {
            // Confirmed: the stop finishes and no retry is scheduled.
            isAutoliveTerminalStopHeartbeatConfirmed(response) -> return finishAutoliveStop(pending)
            shouldRefreezeAutoliveTerminalHeartbeat(response) || sessionGone -> {
                ordering?.let {
                    AutoliveHeartbeatOrdering.recoverRejected(
                        body.getString("process_instance_id"), it.optString("status") == "retired_process", it.optLong("accepted_sequence"),
                    )
                }
                // Both stored bodies get fresh ordering before the next attempt.
                pending.withFreshHeartbeatOrdering(refreeze)?.let(timelineStore::savePendingStop)
            }
            // The server names another session: the stop is rebound to it.
            authoritative.isNotEmpty() && authoritative != pending.stopSessionId -> {
                val rebound = pending.reboundTo(authoritative, pending.continuingLogicalBroadcast, response.credentialEpoch ?: pending.credentialEpoch, refreeze)
                val reason = deviceCredentials.pendingLiveStop()?.second ?: "operator_stop"
                // The rebound stop is saved and credentials are rebound before the old stop is
                // cleared, so a stored stop exists at every step.
                if (rebound != null && timelineStore.savePendingStop(rebound) && deviceCredentials.rebindPendingLiveStop(
                        pending.stopSessionId, authoritative, reason, deviceCredentials.pendingLiveStopCommandId().orEmpty(),
                        deviceCredentials.isManagedResumeRequested(),
                    )
                ) timelineStore.clearPendingStop(pending.stopSessionId)
            }
        }
        // Retries every 5 s. Once the session is gone, later attempts keep sending the detached
        // body.
        handler.postDelayed({ sendStopHeartbeat(detached || sessionGone) }, HEARTBEAT_RETRY_MS)
    }

    // Confirmed: the stop leaves both stores and each target's timeline closes, kept awaiting
    // continuation when the broadcast goes on; a managed resume asks the server to start again.
    private fun finishAutoliveStop(pending: PendingPublisherStopTimeline) {
        // Credentials are cleared before the timeline store.
        deviceCredentials.clearPendingLiveStop(pending.stopSessionId)
        timelineStore.clearPendingStop(pending.stopSessionId)
        pending.targetIds.forEach { timeline.finalizeAcceptedStop(it, pending.continuingLogicalBroadcast) }
        showNote("Admin đã xác nhận dừng Live")
        // A managed resume asks the server through reconciliation.
        if (deviceCredentials.isManagedResumeRequested()) reconcileAutolive()
    }

    // Outputs still sending past the timeout after a stop leave the encoder in doubt: the app restarts.
    private fun watchTeardown() {
        // Checked once after 10 s: no outputs, but the camera still streaming.
        val startedMs = SystemClock.elapsedRealtime()
        handler.postDelayed({
            val blocked = !isDestroyed && outputs.isEmpty() && camera.isStreaming
            if (shouldEscalateStuckMediaTeardown(blocked, startedMs, SystemClock.elapsedRealtime(), TEARDOWN_TIMEOUT_MS)) {
                AppProcessRecovery.restart(this)
            }
        }, TEARDOWN_TIMEOUT_MS)
    }

    // The screen goes while live: the outputs pause and the next start reconciles the session.
    private fun leaveAutoliveSession() {
        if (deviceCredentials.activeLiveSession() == null) return
        // Set first, so the next start reconciles even if the process dies here.
        deviceCredentials.setServerReconciliationRequired(true)
        // Timelines are paused with the last counters before the outputs stop.
        outputs.forEach { timeline.pauseForContinuation(it.targetId, it.counters()) }
        if (outputs.isNotEmpty()) stopManualLive(null, finish = false)
    }

    /**
     * At start: a stop left pending is sent again (an operator's or admin's stop never resumes);
     * a session an earlier process left, a resume or a required reconciliation goes to the server.
     */
    private fun recoverAutolive() {
        // The migration reset runs once. After it the flag stays true.
        val migrated = prefs.getBoolean(RUNTIME_MIGRATED, false)
        if (shouldResetLocalRuntimeForUpgrade(autoMode(), deviceCredentials.isPaired(), migrated, outputs.isNotEmpty())) {
            // Session hints an older version left give way to the server's word.
            deviceCredentials.setServerReconciliationRequired(true)
            prefs.edit().putBoolean(RUNTIME_MIGRATED, true).apply()
        }
        // Only auto mode on a paired device recovers.
        if (!autoMode() || !deviceCredentials.isPaired()) return
        // Without a pending stop, reconciliation runs for a stale session, a requested resume or a
        // set flag.
        val (session, reason) = deviceCredentials.pendingLiveStop() ?: run {
            if (deviceCredentials.staleActiveLiveSession() != null || deviceCredentials.isManagedResumeRequested() ||
                deviceCredentials.isServerReconciliationRequired()
            ) reconcileAutolive()
            return
        }
        // Whether this pending stop resumes afterwards is decided from its reason and the stored
        // resume request.
        val resume = shouldPromoteLegacyProcessRecoveryStop(reason, deviceCredentials.isManagedResumeRequested())
        deviceCredentials.setManagedResumeRequested(resume)
        // A stop an older version left has no kept body yet.
        if (timelineStore.loadPendingStop(session) == null) {
            keepStopHeartbeat(session, reason, resume, deviceCredentials.credentialSnapshot().epoch)
        }
        sendStopHeartbeat()
    }

    private fun reconcileAutolive() {
        if (reconciling || isDestroyed) return
        reconciling = true
        // Set before the call, so a process that dies before the answer reconciles on its next
        // start.
        deviceCredentials.setServerReconciliationRequired(true)
        // A null session is left out of the body.
        val body = JSONObject().put("session_id", deviceCredentials.activeLiveSession())
            .put("reason", "client_session_reconciliation").put("resume_requested", deviceCredentials.isManagedResumeRequested())
        executor.execute {
            val response = AutoliveDeviceApi(this).control("recover_session", body)
            runOnUiThread {
                reconciling = false
                if (!isDestroyed) onRecoveryAnswer(response)
            }
        }
    }

    private fun onRecoveryAnswer(response: AutoliveDeviceApi.Response) {
        val payload = response.payload() ?: JSONObject()
        val decision = interruptedProcessRecoveryDecision(
            response.isSuccessful(), payload.optString("recovery_status").ifBlank { null },
            hasExplicitAutoliveStartCommand(payload), hasExplicitAutoliveStopCommand(payload),
        )
        // Retries every 5 s and leaves the flags set.
        if (decision == InterruptedProcessRecoveryDecision.KEEP_RETRYING) {
            handler.postDelayed({ reconcileAutolive() }, HEARTBEAT_RETRY_MS)
            return
        }
        // Both flags clear before any command is followed.
        deviceCredentials.setServerReconciliationRequired(false)
        deviceCredentials.setManagedResumeRequested(false)
        when (decision) {
            // The stop goes through the pending-stop lane; one not sent yet comes with the next heartbeat.
            InterruptedProcessRecoveryDecision.FOLLOW_SERVER_STOP -> followAutoliveCommands(payload, response.credentialEpoch)
            InterruptedProcessRecoveryDecision.ACCEPT_SERVER_START -> {
                // The old local session is cleared before the server's start is followed.
                deviceCredentials.clearActiveLiveSession()
                followAutoliveCommands(payload, response.credentialEpoch)
            }
            else -> deviceCredentials.activeLiveSession()?.let {
                deviceCredentials.clearActiveLiveSession(it)
                showNote("Phiên Live trước đã kết thúc trên Admin")
            }
        }
    }

    // The camera's current frame goes to the server once per command.
    private fun sendScreenshot(commandId: String, epoch: Long?) {
        // The command is marked handled before the photo, so a failed capture is not repeated.
        if (!camera.isOnPreview || !deviceCredentials.markCommandHandledIfCredentialEpochCurrent("capture_screenshot", commandId, epoch)) return
        camera.takePhoto { bitmap ->
            val jpeg = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray()
            val body = JSONObject().put("command_id", commandId).put("image_base64", Base64.encodeToString(jpeg, Base64.NO_WRAP))
            // The answer is not checked.
            if (!isDestroyed) executor.execute { AutoliveDeviceApi(this).control("screenshot", body) }
        }
    }

    private companion object {
        const val SWIPE_MIN_DP = 80f
        const val URL_SLOTS = 3
        const val FPS = 30
        const val CONNECT_TIMEOUT_MS = 15_000L
        /**
         * Passed to the watchdog as the media timeout.
         */
        const val MEDIA_TIMEOUT_MS = 8_000L
        /**
         * How long after an output's last callback it still counts as answering, for
         * shouldKickSilentOutput.
         */
        const val ALIVE_WINDOW_MS = 5_000L
        const val RETRY_DELAY_MS = 2_000L
        const val FILTER_DRAIN_MS = 300L
        const val BATTERY_SAVER_BRIGHTNESS = 0.05f
        const val HEARTBEAT_RETRY_MS = 5_000L
        const val TEARDOWN_TIMEOUT_MS = 10_000L
        /**
         * The prefs key of the one-time runtime reset in recoverAutolive.
         */
        const val RUNTIME_MIGRATED = "autolive_runtime_migrated_v20025"
    }
}
