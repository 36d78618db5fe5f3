/*
 * The camera screen: shows the preview, the mode and pairing state, and the controls. Settings,
 * pairing and the update check live in their own parts; this screen creates them and sets them
 * going.
 */
package com.jalrevel.rtmpcamera

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import com.jalrevel.rtmpcamera.databinding.ActivityMainBinding
import com.pedro.library.CameraStream
import com.pedro.library.base.recording.RecordController
import com.pedro.library.filter.FlipFilter
import java.io.File

class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    internal lateinit var camera: CameraStream
    private val prefs by lazy { getSharedPreferences("stream_settings", MODE_PRIVATE) }
    private val deviceCredentials by lazy { DeviceCredentialStore(this) }
    private val qualities = listOf("720p (1280×720)", "1080p (1920×1080)")
    private lateinit var swipeFilter: SwipeGestureFilter
    private val live: Boolean get() = recordingSession != null
    private var updateNote: String? = null
    private val handler = Handler(Looper.getMainLooper())
    private val recordingStore by lazy { OfflineRecordingStore(this) }
    private var recordingSession: OfflineRecordingSession? = null
    private var recordingStartedMs = 0L
    private var actionNote: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Before anything reads prefs, as in SettingsActivity.
        ManualSettingsPrivacyMigration.apply(this)
        UncaughtCrashRecorder.install(this, BuildConfig.VERSION_NAME) {
            Log.w(TAG, "Stream library failure survived")
        }
        PreviousProcessExitDiagnostics.logPreviousExit(this)

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        camera = CameraStream(binding.cameraPreview)
        // Another owner (never this screen) keeps the camera; the status says so.
        if (CameraOwnershipCoordinator.tryAcquire(this)) camera.startPreview()

        swipeFilter = SwipeGestureFilter(
            HorizontalSwipeDetector(SWIPE_MIN_DP * resources.displayMetrics.density)
        )

        binding.settingsButton.setOnClickListener {
            saveFields()
            startActivity(
                Intent(this, SettingsActivity::class.java)
                    .putExtra(SettingsActivity.EXTRA_LIVE_ACTIVE, live)
            )
        }
        binding.switchCameraButton.setOnClickListener {
            if (camera.isOnPreview) {
                camera.switchCamera()
                applyVideoFilters()
            }
        }
        binding.liveButton.setOnClickListener { onLivePressed() }
        binding.streamButton.setOnClickListener { onLivePressed() }
        binding.qualityInput.setAdapter(
            ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, qualities)
        )
        binding.qualityInput.setOnItemClickListener { _, _, position, _ ->
            prefs.edit().putString("quality", if (position == 1) "1080p" else "720p").apply()
        }
    }

    override fun onResume() {
        super.onResume()
        // Settings may have changed while it was open on top of this screen.
        loadFields()
        renderStatus()
        binding.root.post {
            if (!isFinishing && !isDestroyed && !live) {
                AppUpdater.check(this, true, false) { message ->
                    updateNote = message
                    renderStatus()
                }
            }
        }
    }

    override fun onPause() {
        saveFields()
        super.onPause()
    }

    override fun onDestroy() {
        if (recordingSession != null) stopRecording(null)
        if (CameraOwnershipCoordinator.isOwner(this)) {
            camera.stopPreview()
            CameraOwnershipCoordinator.release(this)
        }
        super.onDestroy()
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        val phase = when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> SwipePhase.DOWN
            MotionEvent.ACTION_MOVE -> SwipePhase.MOVE
            MotionEvent.ACTION_POINTER_DOWN -> SwipePhase.SECOND_POINTER_DOWN
            MotionEvent.ACTION_UP -> SwipePhase.UP
            MotionEvent.ACTION_CANCEL -> SwipePhase.CANCEL
            else -> SwipePhase.OTHER
        }
        return when (swipeFilter.onTouch(phase, event.x, event.y, event.eventTime)) {
            SwipeVerdict.PASS -> super.dispatchTouchEvent(event)
            SwipeVerdict.SWALLOW -> true
            SwipeVerdict.TOGGLE -> {
                // The view that saw the DOWN must not act on this gesture.
                val cancel = MotionEvent.obtain(event).apply { action = MotionEvent.ACTION_CANCEL }
                super.dispatchTouchEvent(cancel)
                cancel.recycle()
                binding.uiChrome.visibility =
                    if (binding.uiChrome.visibility == View.VISIBLE) View.GONE else View.VISIBLE
                true
            }
        }
    }

    private fun applyVideoFilters() {
        val plan = videoFilterPlan(camera.isFrontCamera, overlayAttached = false)
        camera.clearFilters()
        if (plan.flipOutputHorizontally) camera.addFilter(FlipFilter())
    }

    private fun onLivePressed() {
        when {
            recordingSession != null -> stopRecording("Đã dừng ghi")
            OfflineRecordingSettings.isEnabled(this) -> startRecording()
            else -> showNote("Chế độ Live chưa sẵn sàng trên máy này")
        }
    }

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
        if (recordingStore.freeBytes() < OfflineRecordingSettings.MIN_FREE_BYTES_TO_START) {
            return showNote("Bộ nhớ còn dưới 1,5 GB: hãy xuất hoặc xóa bản ghi cũ trước khi ghi")
        }
        val (width, height) = videoSize()
        val session = runCatching { recordingStore.createSession(offlineAssignment(), width, height) }
            .getOrElse { return showNote(it.message ?: "Không tạo được thư mục ghi hình") }
        recordingSession = session
        OfflineRecordingSettings.activeSessionId = session.id
        var segmentIndex = 0
        camera.prepareVideo(width, height)
        camera.setRecordController(SegmentedMp4RecordController(
            nextSegmentFile = { File(session.directory, "segment-%03d.mp4".format(++segmentIndex)) },
            onSegmentClosed = { file, startMs, durationMs ->
                recordingStore.appendSegment(session, OfflineSegment(file.name, startMs, durationMs))
            },
        ))
        camera.startRecord(session.directory.path, object : RecordController.Listener {
            override fun onStatusChange(status: RecordController.Status) = Unit

            override fun onError(e: Exception) {
                runOnUiThread { if (recordingSession != null) stopRecording("Lỗi ghi hình: ${e.message}") }
            }
        })
        recordingStartedMs = SystemClock.elapsedRealtime()
        actionNote = null
        binding.liveButton.isActivated = true
        handler.post(recordingTick)
    }

    private fun stopRecording(note: String?) {
        handler.removeCallbacks(recordingTick)
        camera.stopRecord()
        recordingSession = null
        OfflineRecordingSettings.activeSessionId = null
        binding.liveButton.isActivated = false
        note?.let(::showNote)
    }

    // Once a second: the running time, and a stop before the storage fills up.
    private val recordingTick = object : Runnable {
        override fun run() {
            if (recordingSession == null) return
            if (recordingStore.freeBytes() < OfflineRecordingSettings.MIN_FREE_BYTES_TO_CONTINUE) {
                return stopRecording("Bộ nhớ sắp đầy: đã dừng ghi")
            }
            renderStatus()
            handler.postDelayed(this, 1_000L)
        }
    }

    private fun offlineAssignment(): OfflineAssignment =
        OfflineAssignment.fromOverlayUrl(prefs.getString("overlay_url", null)) ?: OfflineAssignment(null, null)

    private fun videoSize(): Pair<Int, Int> =
        if (prefs.getString("quality", "720p") == "1080p") 1920 to 1080 else 1280 to 720

    private fun showNote(note: String) {
        actionNote = note
        renderStatus()
    }

    private fun modeLabel(): String = when {
        OfflineRecordingSettings.isEnabled(this) -> "Ghi offline"
        prefs.getBoolean("auto_mode_enabled", false) -> "Tự động (AutoLive)"
        else -> "Thủ công"
    }

    private fun renderStatus() {
        binding.statusText.text = buildString {
            append("Chế độ: ").append(modeLabel())
            append(
                if (deviceCredentials.isPaired()) "\n✓ Thiết bị đã được Admin phê duyệt"
                else "\n⚠ Chưa ghép thiết bị: vào Cài đặt để quét QR trước khi Live"
            )
            if (!camera.isOnPreview) append("\nCamera đang được ứng dụng khác sử dụng")
            recordingSession?.let { session ->
                val seconds = (SystemClock.elapsedRealtime() - recordingStartedMs) / 1_000
                append("\n● Đang ghi %02d:%02d:%02d • Phiên %s".format(seconds / 3600, seconds / 60 % 60, seconds % 60, session.id))
            }
            actionNote?.let { append('\n').append(it) }
            updateNote?.let { append('\n').append(it) }
        }
        val offline = OfflineRecordingSettings.isEnabled(this) || recordingSession != null
        binding.streamButton.text = when {
            recordingSession != null -> "DỪNG GHI"
            offline -> "BẮT ĐẦU GHI"
            else -> "BẮT ĐẦU LIVE"
        }
        binding.assignmentInfoText.visibility = if (offline) View.VISIBLE else View.GONE
        val assignment = recordingSession?.assignment ?: offlineAssignment()
        binding.assignmentInfoText.text =
            if (assignment.complete) "Giải ${assignment.tournamentName ?: assignment.tournamentId} • Sân ${assignment.courtName ?: assignment.courtId}"
            else "Chưa có giải và sân được gán"
    }

    private fun loadFields() {
        val manual = modeLabel() == "Thủ công"
        listOf(binding.urlLayout, binding.url2Layout, binding.url3Layout).forEach {
            it.visibility = if (manual) View.VISIBLE else View.GONE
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
        val editor = prefs.edit()
            .putString("rtmp_url", binding.urlInput.text?.toString()?.trim().orEmpty())
            .putString("rtmp_url_2", binding.url2Input.text?.toString()?.trim().orEmpty())
            .putString("rtmp_url_3", binding.url3Input.text?.toString()?.trim().orEmpty())
        val overlayUrl = binding.overlayUrlInput.text?.toString()?.trim().orEmpty()
        val overlayUri = runCatching { Uri.parse(overlayUrl) }.getOrNull()
        if (overlayUrl.isBlank() || (overlayUri?.scheme.equals("https", true) && !overlayUri?.host.isNullOrBlank())) {
            binding.overlayUrlLayout.error = null
            editor.putString("overlay_url", overlayUrl)
        } else {
            binding.overlayUrlLayout.error = "Hãy nhập link HTTPS đầy đủ"
        }
        editor.apply()
    }

    private companion object {
        const val TAG = "JalrevelMain"
        const val SWIPE_MIN_DP = 80f
    }
}
