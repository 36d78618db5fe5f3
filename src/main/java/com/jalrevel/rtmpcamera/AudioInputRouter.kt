/*
 * Picks the microphone an attached capture source records from, preferring a Bluetooth headset
 * microphone unless the mode is PHONE, and reports each distinct outcome as a State. Every trigger
 * funnels into refresh: public calls, device callbacks, Android 12+ mode and communication-device
 * listeners, and legacy SCO broadcasts. refresh runs refreshNow on the main looper, and while
 * capture is active each pass schedules a poll that runs it again. A pass claims communication
 * audio mode, requests the Bluetooth transport and configures the source, but reports Bluetooth
 * only once the running source's actual input matches the requested device. Failed confirmations
 * fall back to the phone mic with doubling backoff, and close undoes listeners and restores the
 * audio mode.
 */
package com.jalrevel.rtmpcamera

import android.Manifest
import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat

/**
 * onStateChanged is called only from publishState, and publishState is reached only through
 * refreshNow, which runs on the main looper. Callers are expected to call start before anything
 * else has an effect, because refresh returns early until monitoring is set.
 */
internal class AudioInputRouter(
  context: Context,
  private val onStateChanged: (State) -> Unit = {},
) : AutoCloseable {
  // Compared by data-class equality, so publishState skips a snapshot whose fields all equal the
  // previous one.
  data class State(
    val mode: AudioInputMode,
    val deviceId: Int?,
    val deviceType: Int?,
    val deviceName: String,
    val bluetoothSelected: Boolean,
    val bluetoothPermissionGranted: Boolean,
    val fallbackReason: FallbackReason?,
    // null when the outcome of the input route is not known yet.
    val routeAccepted: Boolean?,
    val captureActive: Boolean,
  ) {
    /**
     * The branch order sets precedence. A confirmed Bluetooth selection wins over any fallback
     * reason, and BLUETOOTH_CONNECTING yields different text depending on captureActive.
     */
    fun shortLabel(): String = when {
      bluetoothSelected -> "Mic BT: $deviceName"
      fallbackReason == FallbackReason.BLUETOOTH_PERMISSION ->
        "Mic điện thoại (thiếu quyền BT)"
      fallbackReason == FallbackReason.BLUETOOTH_NOT_CONNECTED ->
        "Mic điện thoại (BT chưa kết nối)"
      // This branch must stay above the plain BLUETOOTH_CONNECTING one, or the capturing case
      // would never be reached.
      fallbackReason == FallbackReason.BLUETOOTH_CONNECTING && captureActive ->
        "Mic điện thoại • đang nối BT"
      fallbackReason == FallbackReason.BLUETOOTH_CONNECTING -> "Mic BT sẵn sàng: $deviceName"
      fallbackReason == FallbackReason.AUDIO_BUSY -> "Mic điện thoại (đang có cuộc gọi)"
      fallbackReason == FallbackReason.ROUTE_REJECTED -> "Mic điện thoại (BT lỗi định tuyến)"
      else -> "Mic điện thoại"
    }

    /**
     * Same precedence as shortLabel. BLUETOOTH_NOT_CONNECTED is further split by whether the mode
     * is BLUETOOTH.
     */
    fun settingsDescription(): String = when {
      bluetoothSelected -> "Đang lấy tiếng từ mic Bluetooth: $deviceName."
      fallbackReason == FallbackReason.BLUETOOTH_PERMISSION ->
        "Chưa cấp quyền Thiết bị lân cận; app sẽ dùng mic điện thoại."
      // Only the BLUETOOTH mode gets the temporary-fallback wording; any other mode falls to the
      // next branch.
      fallbackReason == FallbackReason.BLUETOOTH_NOT_CONNECTED &&
        mode == AudioInputMode.BLUETOOTH ->
        "Chưa thấy mic Bluetooth đã kết nối; app sẽ tạm dùng mic điện thoại."
      fallbackReason == FallbackReason.BLUETOOTH_NOT_CONNECTED ->
        "Đang dùng mic điện thoại; khi mic Bluetooth kết nối app sẽ tự chuyển."
      fallbackReason == FallbackReason.BLUETOOTH_CONNECTING && captureActive ->
        "Android đang mở đường thu mic Bluetooth; hiện tại app vẫn dùng mic điện thoại."
      fallbackReason == FallbackReason.BLUETOOTH_CONNECTING ->
        "Đã thấy $deviceName. App sẽ xác nhận đường thu Bluetooth khi bắt đầu Live."
      fallbackReason == FallbackReason.AUDIO_BUSY ->
        "Cuộc gọi đang giữ đường tiếng; app tạm dùng mic điện thoại và sẽ thử lại sau cuộc gọi."
      fallbackReason == FallbackReason.BUILTIN_MIC_NOT_FOUND ->
        "Android không báo mic tích hợp; app sẽ dùng định tuyến micro mặc định."
      fallbackReason == FallbackReason.ROUTE_REJECTED ->
        "Không xác nhận được tiếng từ $deviceName; app đã chuyển an toàn về mic điện thoại và sẽ tự thử lại."
      mode == AudioInputMode.PHONE -> "Đã chọn mic điện thoại."
      else -> "Đang dùng mic điện thoại; khi mic Bluetooth kết nối app sẽ tự chuyển."
    }
  }

  // Set by refreshNow's ladder. PERMISSION means there is no connect permission, and NOT_CONNECTED
  // means no Bluetooth device was found. CONNECTING means a device was found but not yet
  // confirmed. AUDIO_BUSY means a call holds the audio mode or the mode could not be claimed.
  // BUILTIN_MIC_NOT_FOUND comes only from routePhoneInput. ROUTE_REJECTED means a configure call
  // failed, confirmation timed out, or backoff is active.
  enum class FallbackReason {
    BLUETOOTH_PERMISSION,
    BLUETOOTH_NOT_CONNECTED,
    BLUETOOTH_CONNECTING,
    AUDIO_BUSY,
    BUILTIN_MIC_NOT_FOUND,
    ROUTE_REJECTED,
  }

  // READY means the Bluetooth transport is up and PENDING means it was requested or is throttled.
  // BUSY means communication audio mode could not be claimed.
  private enum class TransportState {
    READY,
    PENDING,
    BUSY,
  }

  private val appContext = context.applicationContext
  private val audioManager = appContext.getSystemService(AudioManager::class.java)
  // All refresh, poll and close work is serialized on this main-looper handler, so the mutable
  // fields below are only touched there.
  private val handler = Handler(Looper.getMainLooper())
  private var mode = AudioInputMode.AUTO
  private var source: CommentaryAudioSource? = null
  private var captureActive = false
  private var monitoring = false
  // Read by public methods that may be called off the main thread, before close hops to the
  // handler.
  @Volatile
  private var closeRequested = false
  // Holds the Bluetooth device type being pursued. When it changes, the transport and backoff
  // restart.
  private var targetKey: String? = null
  // Starts at 1 s, doubles on each rejected route up to 30 s, and also spaces transport requests
  // (capped at 5 s).
  private var retryDelayMs = INITIAL_RETRY_MS
  // Earliest elapsedRealtime at which a transport request may be sent again; 0 allows one
  // immediately.
  private var nextTransportRequestAt = 0L
  // 0 means no attempt is in progress. Otherwise the confirmation timeout is measured from this
  // time.
  private var bluetoothAttemptStartedAt = 0L
  // Until this time, refreshNow keeps the phone mic and reports ROUTE_REJECTED without retrying
  // Bluetooth.
  private var routeRetryNotBefore = 0L
  private var modernRouteMonitor: AutoCloseable? = null
  private var legacyScoRequested = false
  private var legacyScoConnected = false
  private var legacyReceiverRegistered = false
  private var communicationRouteRequested = false
  // True only while this class itself switched the audio mode to MODE_IN_COMMUNICATION. It decides
  // whether release restores the mode.
  private var ownsCommunicationMode = false
  private var previousAudioMode: Int? = null
  // Last audio mode seen by observeAudioMode, used to detect call start and end between passes.
  private var lastObservedAudioMode = AudioManager.MODE_NORMAL
  private var lastState: State? = null

  fun start(initialMode: AudioInputMode) {
    if (closeRequested) return
    mode = initialMode
    if (!monitoring) {
      monitoring = true
      lastObservedAudioMode = audioManager.mode
      // Callbacks are delivered on the main-looper handler, so they call refresh on the thread
      // that owns the state.
      runCatching { audioManager.registerAudioDeviceCallback(deviceCallback, handler) }
        .onFailure { Log.w(TAG, "Unable to monitor audio devices", it) }
      // Android 12+ gets mode and communication-device listeners; older versions watch SCO state
      // broadcasts instead.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        modernRouteMonitor = runCatching {
          ModernRouteMonitor(appContext, audioManager) { refresh() }
        }
          .onFailure { Log.w(TAG, "Unable to monitor communication audio route", it) }
          .getOrNull()
      } else {
        registerLegacyScoReceiver()
      }
    }
    refresh()
  }

  // When the mode actually changes, the target, attempt timer and backoff are cleared and the
  // transport is released, so the next pass starts fresh. The same mode only refreshes.
  fun setMode(newMode: AudioInputMode) {
    if (closeRequested) return
    if (mode != newMode) {
      mode = newMode
      targetKey = null
      resetBluetoothAttempt(clearBackoff = true)
      releaseBluetoothTransport()
    }
    refresh()
  }

  // The route listener is moved to the new source and cleared on the old one, so only the attached
  // source can trigger refresh.
  fun attachSource(newSource: CommentaryAudioSource) {
    if (closeRequested) return
    if (source === newSource) return
    source?.inputRouteChangedListener = null
    source = newSource
    newSource.inputRouteChangedListener = { refresh() }
    refresh()
  }

  // clearBackoff is !active, so starting capture keeps any pending backoff from an earlier
  // rejection. Stopping capture clears the backoff and releases the transport.
  fun setCaptureActive(active: Boolean) {
    if (closeRequested) return
    if (captureActive == active) return
    captureActive = active
    resetBluetoothAttempt(clearBackoff = !active)
    if (!active) releaseBluetoothTransport()
    refresh()
  }

  // Coalesces requests by dropping any queued refreshTask first. From the main looper the pass
  // runs synchronously; from another thread it is posted, so a burst of off-thread calls leaves
  // one pending pass.
  fun refresh() {
    if (closeRequested || !monitoring) return
    handler.removeCallbacks(refreshTask)
    if (Looper.myLooper() == handler.looper) {
      refreshNow()
    } else {
      handler.post(refreshTask)
    }
  }

  // A fixed ladder: the idle case, PHONE mode, missing permission, no device, busy audio mode,
  // backoff, then transport and confirmation. Every branch that returns while capturing schedules
  // the next poll.
  private fun refreshNow() {
    if (closeRequested || !monitoring) return
    // Each pass removes the pending poll, so at most one poll is ever queued.
    handler.removeCallbacks(pollTask)
    // Runs first so a call that started or ended since the last pass updates ownership and backoff
    // before any decision.
    observeAudioMode()

    val permissionGranted = hasBluetoothPermission(appContext)
    // Without the connect permission no devices are enumerated.
    val inputs = if (permissionGranted) inputDevices() else emptyList()
    val phone = inputs.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_MIC }
    val bluetoothInput = if (permissionGranted) selectBluetoothInput(inputs) else null
    val bluetoothOutput = if (permissionGranted) {
      selectBluetoothCommunicationDevice(bluetoothInput)
    } else {
      null
    }
    // AUTO and BLUETOOTH both pursue Bluetooth; only PHONE opts out.
    val bluetoothPreferred = mode != AudioInputMode.PHONE

    // When not capturing, Bluetooth is never routed. The phone mic is configured and the state
    // only previews what a Live would do, so routeAccepted is null.
    if (!captureActive) {
      releaseBluetoothTransport()
      configurePhoneInput(phone)
      val reason = when {
        !bluetoothPreferred -> null
        !permissionGranted -> FallbackReason.BLUETOOTH_PERMISSION
        bluetoothInput != null || bluetoothOutput != null ->
          FallbackReason.BLUETOOTH_CONNECTING
        else -> FallbackReason.BLUETOOTH_NOT_CONNECTED
      }
      publishPhoneState(
        permissionGranted = permissionGranted,
        fallbackReason = reason,
        displayDevice = bluetoothInput ?: bluetoothOutput ?: phone,
        routeAccepted = null,
      )
      return
    }

    // PHONE mode: a later switch back to Bluetooth starts with no backoff.
    if (!bluetoothPreferred) {
      targetKey = null
      resetBluetoothAttempt(clearBackoff = true)
      releaseBluetoothTransport()
      routePhoneInput(phone, permissionGranted, null)
      schedulePoll()
      return
    }

    if (!permissionGranted) {
      targetKey = null
      resetBluetoothAttempt(clearBackoff = true)
      releaseBluetoothTransport()
      routePhoneInput(phone, false, FallbackReason.BLUETOOTH_PERMISSION)
      schedulePoll()
      return
    }

    // A Bluetooth input is preferred; a communication (output) device alone still counts, because
    // on some routes the input only appears after the transport is up.
    val expectedDevice = bluetoothInput ?: bluetoothOutput
    if (expectedDevice == null) {
      targetKey = null
      resetBluetoothAttempt(clearBackoff = true)
      releaseBluetoothTransport()
      routePhoneInput(phone, true, FallbackReason.BLUETOOTH_NOT_CONNECTED)
      schedulePoll()
      return
    }

    // The key holds only the device type. Moving from an SCO headset to a BLE headset restarts the
    // attempt, but two headsets of the same type share a key.
    val key = deviceKey(expectedDevice)
    if (targetKey != key) {
      releaseBluetoothTransport()
      targetKey = key
      resetBluetoothAttempt(clearBackoff = true)
    }

    val now = SystemClock.elapsedRealtime()
    // A call or a foreign communication session holds the audio mode. Bookkeeping is dropped
    // without touching AudioManager, and the phone mic is used until the mode frees up.
    if (isCommunicationAudioBusy()) {
      abandonTransportForExternalAudioMode()
      configurePhoneInput(phone)
      publishPhoneState(
        permissionGranted = true,
        fallbackReason = FallbackReason.AUDIO_BUSY,
        displayDevice = expectedDevice,
        routeAccepted = false,
      )
      schedulePoll()
      return
    }

    // Backoff window. Example: 4,000 ms left polls after 1,000 ms (capped at POLL_MS), and 300 ms
    // left polls after 300 ms.
    if (now < routeRetryNotBefore) {
      releaseBluetoothTransport()
      configurePhoneInput(phone)
      publishPhoneState(
        permissionGranted = true,
        fallbackReason = FallbackReason.ROUTE_REJECTED,
        displayDevice = expectedDevice,
        routeAccepted = false,
      )
      schedulePoll((routeRetryNotBefore - now).coerceAtMost(POLL_MS))
      return
    }

    // Set only once per attempt, so the 5 s timeout covers the whole attempt rather than each
    // pass.
    if (bluetoothAttemptStartedAt == 0L) bluetoothAttemptStartedAt = now
    val transportState = ensureBluetoothTransport(bluetoothInput, bluetoothOutput, now)
    if (transportState == TransportState.BUSY) {
      configurePhoneInput(phone)
      publishPhoneState(
        permissionGranted = true,
        fallbackReason = FallbackReason.AUDIO_BUSY,
        displayDevice = expectedDevice,
        routeAccepted = false,
      )
      schedulePoll()
      return
    }
    // Bluetooth is tried only when the transport is ready and an input device exists. Otherwise
    // the phone mic stays in place while waiting.
    if (transportState == TransportState.READY && bluetoothInput != null) {
      val config = bluetoothInputConfig(bluetoothInput)
      // A refused Bluetooth configuration is rejected at once, starting the backoff.
      if (source?.configureInput(config) != true) {
        rejectBluetoothRoute(now, phone, expectedDevice)
        schedulePoll()
        return
      }
      val running = source
      // The actual input can only be judged while the source is running and operational.
      if (running?.isRunning == true && running.isCaptureOperational) {
        val actualInput = running.actualInputDevice
        // Every condition must hold: the source reports Bluetooth, it is not silenced, and the
        // actual device is Bluetooth on the requested route. On Android 12+, the communication
        // device must also match.
        val acceptedBluetooth = running.activeInputIsBluetooth() &&
          !running.isCaptureSilenced &&
          actualInput != null &&
          isBluetoothInput(actualInput) &&
          sameInputRoute(actualInput, bluetoothInput) &&
          (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || communicationDeviceMatches(bluetoothInput))
        // A confirmed route clears the attempt and backoff, so a later failure starts again from 1
        // s.
        if (actualInput != null && acceptedBluetooth) {
          resetBluetoothAttempt(clearBackoff = true)
          publishState(
            State(
              mode = mode,
              deviceId = actualInput.id,
              deviceType = actualInput.type,
              deviceName = deviceDisplayName(actualInput),
              bluetoothSelected = true,
              bluetoothPermissionGranted = true,
              fallbackReason = null,
              routeAccepted = true,
              captureActive = true,
            ),
          )
        } else if (routeAttemptTimedOut(now)) {
          rejectBluetoothRoute(now, phone, expectedDevice)
        } else {
          publishBluetoothPendingState(expectedDevice)
        }
      } else {
        // Re-arms the attempt clock, so the timeout does not run down while the source is not
        // capturing.
        bluetoothAttemptStartedAt = now
        publishBluetoothPendingState(expectedDevice)
      }
    } else {
      // The transport is PENDING, or READY with only an output device. The phone mic records
      // meanwhile, and the same 5 s timeout still applies.
      configurePhoneInput(phone)
      if (routeAttemptTimedOut(now)) {
        rejectBluetoothRoute(now, phone, expectedDevice)
      } else {
        publishBluetoothPendingState(expectedDevice)
      }
    }
    schedulePoll()
  }

  // A failed configure overrides any supplied reason. A missing built-in mic is only reported when
  // nothing else applies. routeAccepted is null unless the source is running.
  private fun routePhoneInput(
    phone: AudioDeviceInfo?,
    permissionGranted: Boolean,
    fallbackReason: FallbackReason?,
  ) {
    val accepted = configurePhoneInput(phone)
    val reason = when {
      !accepted -> FallbackReason.ROUTE_REJECTED
      fallbackReason != null -> fallbackReason
      phone == null -> FallbackReason.BUILTIN_MIC_NOT_FOUND
      else -> null
    }
    publishPhoneState(
      permissionGranted = permissionGranted,
      fallbackReason = reason,
      displayDevice = phone,
      routeAccepted = if (source?.isRunning == true) accepted else null,
    )
  }

  // Backoff example: starting at 1,000 ms, successive rejections wait 1 s, 2 s, 4 s, 8 s, 16 s,
  // then 30 s each. Clearing the attempt clock makes the next try time out from its own start.
  private fun rejectBluetoothRoute(
    now: Long,
    phone: AudioDeviceInfo?,
    expectedDevice: AudioDeviceInfo,
  ) {
    Log.w(TAG, "Bluetooth microphone route was not confirmed; using phone microphone")
    releaseBluetoothTransport()
    configurePhoneInput(phone)
    routeRetryNotBefore = now + retryDelayMs
    retryDelayMs = (retryDelayMs * 2).coerceAtMost(MAX_RETRY_MS)
    bluetoothAttemptStartedAt = 0L
    publishPhoneState(
      permissionGranted = true,
      fallbackReason = FallbackReason.ROUTE_REJECTED,
      displayDevice = expectedDevice,
      routeAccepted = false,
    )
  }

  // With no source attached there is nothing to configure, so this counts as accepted. A null
  // device is passed through as is.
  private fun configurePhoneInput(phone: AudioDeviceInfo?): Boolean {
    val captureSource = source ?: return true
    return captureSource.configureInput(
      MicrophoneInputConfig(
        device = phone,
        sampleRate = 44_100,
        channelCount = 2,
        audioSource = MediaRecorder.AudioSource.DEFAULT,
        bluetooth = false,
      ),
    )
  }

  // If the running source is observed on a Bluetooth input anyway, that device is reported as
  // selected and accepted, overriding the intended fallback reason.
  private fun publishPhoneState(
    permissionGranted: Boolean,
    fallbackReason: FallbackReason?,
    displayDevice: AudioDeviceInfo?,
    routeAccepted: Boolean?,
  ) {
    val actualInput = source
      ?.takeIf { it.isRunning && it.isCaptureOperational }
      ?.actualInputDevice
    val observedBluetooth = actualInput?.let(::isBluetoothInput) == true
    val actualDisplay = if (observedBluetooth) actualInput else displayDevice
    publishState(
      State(
        mode = mode,
        deviceId = actualDisplay?.id,
        deviceType = actualDisplay?.type,
        deviceName = deviceDisplayName(actualDisplay),
        bluetoothSelected = observedBluetooth,
        bluetoothPermissionGranted = permissionGranted,
        fallbackReason = if (observedBluetooth) null else fallbackReason,
        routeAccepted = if (observedBluetooth) true else routeAccepted,
        captureActive = captureActive,
      ),
    )
  }

  // The device is known but not yet confirmed. bluetoothSelected stays false, so labels describe a
  // connecting state.
  private fun publishBluetoothPendingState(expectedDevice: AudioDeviceInfo) {
    publishState(
      State(
        mode = mode,
        deviceId = expectedDevice.id,
        deviceType = expectedDevice.type,
        deviceName = deviceDisplayName(expectedDevice),
        bluetoothSelected = false,
        bluetoothPermissionGranted = true,
        fallbackReason = FallbackReason.BLUETOOTH_CONNECTING,
        routeAccepted = null,
        captureActive = captureActive,
      ),
    )
  }

  // Deduplicates on State equality, so a poll every second does not re-notify unless something
  // changed.
  private fun publishState(state: State) {
    if (state == lastState) return
    lastState = state
    Log.i(TAG, "Audio input: ${state.shortLabel()}, accepted=${state.routeAccepted}")
    onStateChanged(state)
  }

  // Communication mode must be held first. If it cannot be claimed (a call, a foreign session or a
  // non-normal mode), BUSY is returned before any transport request.
  private fun ensureBluetoothTransport(
    inputDevice: AudioDeviceInfo?,
    preferredOutputDevice: AudioDeviceInfo?,
    now: Long,
  ): TransportState {
    if (!claimCommunicationMode()) return TransportState.BUSY
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      ensureModernBluetoothTransport(inputDevice, preferredOutputDevice, now)
    } else {
      ensureLegacyScoTransport(now)
    }
  }

  // READY is returned only when the current communication device already matches the target. A
  // successful request still returns PENDING, and a later pass sees the match, for example after
  // the device-changed listener fires.
  @SuppressLint("NewApi")
  private fun ensureModernBluetoothTransport(
    inputDevice: AudioDeviceInfo?,
    preferredOutputDevice: AudioDeviceInfo?,
    now: Long,
  ): TransportState {
    // On Android 12+ the Bluetooth microphone is reached by selecting it as the communication device.
    val target = preferredOutputDevice
      ?: selectBluetoothCommunicationDevice(inputDevice)
      ?: return TransportState.PENDING
    val current = runCatching { audioManager.communicationDevice }
      .onFailure { Log.w(TAG, "Unable to inspect current communication device", it) }
      .getOrNull()
    if (current != null && sameCommunicationDevice(current, target)) {
      nextTransportRequestAt = 0L
      return TransportState.READY
    }
    // Throttles repeat requests while waiting for the switch to take effect.
    if (now < nextTransportRequestAt) return TransportState.PENDING

    val accepted = runCatching { audioManager.setCommunicationDevice(target) }
      .getOrElse {
        Log.w(TAG, "Unable to request Bluetooth communication device", it)
        false
      }
    // Only a request that was accepted is remembered, so release clears the communication device
    // only when one was set here.
    if (accepted) communicationRouteRequested = true
    // Request spacing follows the backoff but is capped. Example: retryDelayMs 8,000 gives 5,000
    // and 1,000 gives 1,000.
    nextTransportRequestAt = now + retryDelayMs.coerceAtMost(5_000L)
    return TransportState.PENDING
  }

  @Suppress("DEPRECATION")
  private fun ensureLegacyScoTransport(now: Long): TransportState {
    if (legacyScoConnected) return TransportState.READY
    if (!legacyScoRequested && now >= nextTransportRequestAt) {
      legacyScoRequested = runCatching {
        audioManager.startBluetoothSco()
        true
      }
        .getOrElse {
          Log.w(TAG, "Unable to request legacy Bluetooth SCO", it)
          false
        }
      nextTransportRequestAt = now + retryDelayMs.coerceAtMost(5_000L)
    }
    return TransportState.PENDING
  }

  private fun claimCommunicationMode(): Boolean {
    // Enter communication mode only when no external call holds the audio mode, and
    // remember the previous mode so it can be restored on release.
    if (ownsCommunicationMode && audioManager.mode == AudioManager.MODE_IN_COMMUNICATION) {
      return true
    }
    if (isCommunicationAudioBusy()) return false
    val currentMode = audioManager.mode
    // Only MODE_NORMAL may be taken over, so previousAudioMode is recorded for restoring on
    // release.
    if (currentMode != AudioManager.MODE_NORMAL) return false
    previousAudioMode = currentMode
    ownsCommunicationMode = true
    // The mode is read back after setting it, because the request may not take effect.
    val accepted = runCatching {
      audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
      audioManager.mode == AudioManager.MODE_IN_COMMUNICATION
    }
      .onFailure { Log.w(TAG, "Unable to enter communication audio mode", it) }
      .getOrDefault(false)
    if (!accepted) {
      ownsCommunicationMode = false
      previousAudioMode = null
    }
    return accepted
  }

  // Detects changes of audio mode between passes. If the mode left MODE_IN_COMMUNICATION while
  // owned here, it was taken elsewhere and ownership is dropped. Example: a call moving from
  // MODE_IN_CALL to MODE_NORMAL clears the backoff so Bluetooth is retried right away.
  private fun observeAudioMode() {
    val current = audioManager.mode
    if (current == lastObservedAudioMode) return
    val previous = lastObservedAudioMode
    lastObservedAudioMode = current
    if (ownsCommunicationMode &&
      current != AudioManager.MODE_IN_COMMUNICATION
    ) {
      abandonTransportForExternalAudioMode()
    }
    if (current == AudioManager.MODE_NORMAL &&
      previous in setOf(
        AudioManager.MODE_IN_CALL,
        AudioManager.MODE_RINGTONE,
        AudioManager.MODE_IN_COMMUNICATION,
      )
    ) {
      resetBluetoothAttempt(clearBackoff = true)
    }
  }

  // MODE_IN_COMMUNICATION counts as busy only when this class does not own it.
  private fun isCommunicationAudioBusy(): Boolean {
    val current = audioManager.mode
    return current == AudioManager.MODE_IN_CALL ||
      current == AudioManager.MODE_RINGTONE ||
      (current == AudioManager.MODE_IN_COMMUNICATION && !ownsCommunicationMode)
  }

  // Forgets all transport bookkeeping without calling AudioManager or restoring the mode, leaving
  // the route to whoever holds it.
  private fun abandonTransportForExternalAudioMode() {
    ownsCommunicationMode = false
    previousAudioMode = null
    communicationRouteRequested = false
    legacyScoRequested = false
    legacyScoConnected = false
    nextTransportRequestAt = 0L
  }

  @Suppress("DEPRECATION")
  private fun releaseBluetoothTransport() {
    val externalCallActive = audioManager.mode == AudioManager.MODE_IN_CALL ||
      audioManager.mode == AudioManager.MODE_RINGTONE
    if (!externalCallActive && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      if (communicationRouteRequested) {
        runCatching { audioManager.clearCommunicationDevice() }
          .onFailure { Log.w(TAG, "Unable to clear communication device", it) }
      }
    } else if (!externalCallActive &&
      Build.VERSION.SDK_INT < Build.VERSION_CODES.S &&
      legacyScoRequested
    ) {
      runCatching { audioManager.stopBluetoothSco() }
        .onFailure { Log.w(TAG, "Unable to stop legacy Bluetooth SCO", it) }
    }
    communicationRouteRequested = false
    legacyScoRequested = false
    legacyScoConnected = false
    nextTransportRequestAt = 0L
    if (ownsCommunicationMode) {
      val targetMode = previousAudioMode ?: AudioManager.MODE_NORMAL
      // The mode is restored only if it is still MODE_IN_COMMUNICATION, so a mode changed
      // elsewhere is left alone.
      if (!externalCallActive && audioManager.mode == AudioManager.MODE_IN_COMMUNICATION) {
        runCatching { audioManager.mode = targetMode }
          .onFailure { Log.w(TAG, "Unable to restore audio mode", it) }
        // Our own restore is not a call ending, so observeAudioMode must not clear the backoff.
        lastObservedAudioMode = audioManager.mode
      }
      ownsCommunicationMode = false
      previousAudioMode = null
    }
  }

  // With clearBackoff false, the attempt clock and request throttle reset but any rejection window
  // and doubled delay remain.
  private fun resetBluetoothAttempt(clearBackoff: Boolean) {
    bluetoothAttemptStartedAt = 0L
    nextTransportRequestAt = 0L
    if (clearBackoff) {
      routeRetryNotBefore = 0L
      retryDelayMs = INITIAL_RETRY_MS
    }
  }

  // Example: an attempt started at 10,000 ms times out at now 15,000 ms. A value of 0 never times
  // out.
  private fun routeAttemptTimedOut(now: Long): Boolean =
    bluetoothAttemptStartedAt > 0L && now - bluetoothAttemptStartedAt >= ROUTE_CONFIRM_TIMEOUT_MS

  // Polls only while capturing, with a 100 ms floor on the delay.
  private fun schedulePoll(delayMs: Long = POLL_MS) {
    if (!monitoring || !captureActive) return
    handler.removeCallbacks(pollTask)
    handler.postDelayed(pollTask, delayMs.coerceAtLeast(100L))
  }

  // Only source devices are kept. An enumeration failure yields an empty list, which reads as no
  // Bluetooth.
  private fun inputDevices(): List<AudioDeviceInfo> =
    runCatching { audioManager.getDevices(AudioManager.GET_DEVICES_INPUTS).filter { it.isSource } }
      .onFailure { Log.w(TAG, "Unable to enumerate audio inputs", it) }
      .getOrDefault(emptyList())

  // BLE headsets rank before SCO. Ties go to the device with more channels.
  private fun selectBluetoothInput(devices: List<AudioDeviceInfo>): AudioDeviceInfo? =
    devices
      .filter(::isBluetoothInput)
      .minWithOrNull(compareBy({ bluetoothPriority(it) }, { -maxChannelCount(it) }))

  // On Android 12+, devices of the same type as the chosen input come first, then BLE before SCO.
  // Before 12, the first SCO sink among the outputs is used.
  private fun selectBluetoothCommunicationDevice(
    preferredInput: AudioDeviceInfo?,
  ): AudioDeviceInfo? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      runCatching {
        audioManager.availableCommunicationDevices
          .filter(::isBluetoothDevice)
          .minWithOrNull(
            compareBy(
              { if (preferredInput != null && bluetoothKindsMatch(it, preferredInput)) 0 else 1 },
              { bluetoothPriority(it) },
            ),
          )
      }.onFailure { Log.w(TAG, "Unable to enumerate communication devices", it) }.getOrNull()
    } else {
      runCatching {
        @Suppress("DEPRECATION")
        audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).firstOrNull {
          it.isSink && it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
        }
      }.onFailure { Log.w(TAG, "Unable to inspect classic Bluetooth output", it) }.getOrNull()
    }

  // Examples: before Android 12, always 8,000. An SCO device reporting no rates or 16,000 gets
  // 16,000, and one reporting only 8,000 gets 8,000. A BLE headset reporting 48,000 and 16,000
  // gets 48,000, since 32,000 is absent.
  private fun bluetoothInputConfig(device: AudioDeviceInfo): MicrophoneInputConfig {
    // LE Audio headsets may use higher rates and stereo; classic SCO uses 8 or 16 kHz mono.
    val modernBle = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
      device.type == AudioDeviceInfo.TYPE_BLE_HEADSET
    val sampleRate = when {
      Build.VERSION.SDK_INT < Build.VERSION_CODES.S -> 8_000
      !modernBle -> {
        val rates = runCatching { device.sampleRates.toSet() }.getOrDefault(emptySet())
        when {
          rates.isEmpty() || 16_000 in rates -> 16_000
          8_000 in rates -> 8_000
          else -> 16_000
        }
      }
      else -> selectSampleRate(
        device,
        preferredRates = listOf(32_000, 48_000, 44_100, 24_000, 16_000, 8_000),
        unknownFallback = 32_000,
      )
    }
    // Stereo only for a BLE headset reporting at least two channels; SCO is always mono.
    val channels = if (modernBle && maxChannelCount(device) >= 2) 2 else 1
    val audioSource = if (modernBle) {
      MediaRecorder.AudioSource.MIC
    } else {
      MediaRecorder.AudioSource.VOICE_COMMUNICATION
    }
    return MicrophoneInputConfig(
      device = device,
      sampleRate = sampleRate,
      channelCount = channels,
      audioSource = audioSource,
      bluetooth = true,
    )
  }

  // The preferred order is applied to the reported positive rates. If none match, the first
  // reported rate is used, for example 96,000 from a list holding only that.
  private fun selectSampleRate(
    device: AudioDeviceInfo,
    preferredRates: List<Int>,
    unknownFallback: Int,
  ): Int {
    val rates = runCatching { device.sampleRates.filter { it > 0 } }.getOrDefault(emptyList())
    if (rates.isEmpty()) return unknownFallback
    return preferredRates.firstOrNull { it in rates } ?: rates.first()
  }

  // On Android 12+, an unreadable or missing communication device or expected device counts as no
  // match.
  private fun communicationDeviceMatches(input: AudioDeviceInfo): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
    val current = runCatching { audioManager.communicationDevice }.getOrNull() ?: return false
    val expected = selectBluetoothCommunicationDevice(input) ?: return false
    return sameCommunicationDevice(current, expected)
  }

  @Suppress("DEPRECATION")
  private fun handleLegacyScoIntent(intent: Intent) {
    when (intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1)) {
      AudioManager.SCO_AUDIO_STATE_CONNECTED -> {
        legacyScoConnected = true
        nextTransportRequestAt = 0L
        refresh()
      }
      AudioManager.SCO_AUDIO_STATE_DISCONNECTED -> {
        val wasOwn = legacyScoRequested || legacyScoConnected
        legacyScoConnected = false
        legacyScoRequested = false
        if (wasOwn) {
          bluetoothAttemptStartedAt = SystemClock.elapsedRealtime()
          nextTransportRequestAt = bluetoothAttemptStartedAt + retryDelayMs
          refresh()
        }
      }
    }
  }

  @Suppress("DEPRECATION")
  private fun registerLegacyScoReceiver() {
    runCatching {
      val sticky = appContext.registerReceiver(
        legacyScoReceiver,
        IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED),
      )
      legacyReceiverRegistered = true
      sticky?.let(::handleLegacyScoIntent)
    }.onFailure { Log.w(TAG, "Unable to monitor legacy SCO state", it) }
  }

  // SCO counts as Bluetooth on every version; BLE headsets count only on Android 12+.
  private fun isBluetoothInput(device: AudioDeviceInfo): Boolean =
    device.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
      (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
        device.type == AudioDeviceInfo.TYPE_BLE_HEADSET)

  private fun isBluetoothDevice(device: AudioDeviceInfo): Boolean =
    isBluetoothInput(device)

  private fun bluetoothKindsMatch(first: AudioDeviceInfo, second: AudioDeviceInfo): Boolean =
    first.type == second.type && isBluetoothDevice(first)

  // The type must match. Then either the ids are equal or both report the same non-blank address.
  private fun sameInputRoute(actual: AudioDeviceInfo, requested: AudioDeviceInfo): Boolean {
    if (!bluetoothKindsMatch(actual, requested)) return false
    if (actual.id == requested.id) return true
    val actualAddress = deviceAddress(actual)
    val requestedAddress = deviceAddress(requested)
    return actualAddress.isNotBlank() && actualAddress == requestedAddress
  }

  // Same test as sameInputRoute, applied to communication devices.
  private fun sameCommunicationDevice(
    actual: AudioDeviceInfo,
    requested: AudioDeviceInfo,
  ): Boolean {
    if (!bluetoothKindsMatch(actual, requested)) return false
    if (actual.id == requested.id) return true
    val actualAddress = deviceAddress(actual)
    val requestedAddress = deviceAddress(requested)
    return actualAddress.isNotBlank() && actualAddress == requestedAddress
  }

  // Below API 28 no address is read, so only id equality can match.
  private fun deviceAddress(device: AudioDeviceInfo): String =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      runCatching { device.address }.getOrDefault("")
    } else {
      ""
    }

  private fun bluetoothPriority(device: AudioDeviceInfo): Int =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
      device.type == AudioDeviceInfo.TYPE_BLE_HEADSET
    ) {
      0
    } else {
      1
    }

  // An empty or unreadable channel list counts as one channel.
  private fun maxChannelCount(device: AudioDeviceInfo): Int =
    runCatching { device.channelCounts.maxOrNull() ?: 1 }.getOrDefault(1)

  // The key holds only the device type, so switching between devices of the same type keeps the
  // current attempt.
  private fun deviceKey(device: AudioDeviceInfo): String = "bluetooth:${device.type}"

  // A null device or a built-in mic gets the phone label. A blank product name falls back to a
  // label chosen by whether the device is Bluetooth.
  private fun deviceDisplayName(device: AudioDeviceInfo?): String {
    if (device == null || device.type == AudioDeviceInfo.TYPE_BUILTIN_MIC) return "điện thoại"
    val name = runCatching { device.productName?.toString()?.trim().orEmpty() }.getOrDefault("")
    return name.ifBlank {
      if (isBluetoothDevice(device)) "Bluetooth" else "micro mặc định"
    }
  }

  // One-shot. closeRequested is set immediately, so public calls stop at once; the teardown itself
  // always runs on the main looper.
  override fun close() {
    if (closeRequested) return
    closeRequested = true
    if (Looper.myLooper() != handler.looper) {
      handler.post { closeOnMainThread() }
      return
    }
    closeOnMainThread()
  }

  // monitoring is cleared first, so callbacks fired during teardown return early. Unregistering
  // happens only if start had registered anything.
  private fun closeOnMainThread() {
    val shouldUnregister = monitoring
    monitoring = false
    handler.removeCallbacks(refreshTask)
    handler.removeCallbacks(pollTask)
    source?.inputRouteChangedListener = null
    // The source is moved to the phone config before the Bluetooth transport and audio mode are
    // released.
    configurePhoneInput(null)
    releaseBluetoothTransport()
    if (shouldUnregister) {
      runCatching { audioManager.unregisterAudioDeviceCallback(deviceCallback) }
      runCatching { modernRouteMonitor?.close() }
      modernRouteMonitor = null
      if (legacyReceiverRegistered) {
        runCatching { appContext.unregisterReceiver(legacyScoReceiver) }
        legacyReceiverRegistered = false
      }
    }
    source = null
    captureActive = false
    targetKey = null
    lastState = null
  }

  private val refreshTask = Runnable { refreshNow() }

  // The guard is repeated because capture may have stopped after the poll was queued.
  private val pollTask = Runnable {
    if (monitoring && captureActive) refreshNow()
  }

  private val deviceCallback = object : AudioDeviceCallback() {
    override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) = refresh()
    override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) = refresh()
  }

  // Registered without a handler, so broadcasts arrive on the main thread like the other triggers.
  private val legacyScoReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
      if (intent?.action == AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED) {
        handleLegacyScoIntent(intent)
      }
    }
  }

  // Forwards audio-mode and communication-device changes through the main executor. A constructor
  // failure is caught in start, leaving only device callbacks.
  @RequiresApi(Build.VERSION_CODES.S)
  private class ModernRouteMonitor(
    context: Context,
    private val audioManager: AudioManager,
    onChanged: () -> Unit,
  ) : AutoCloseable {
    private val executor = ContextCompat.getMainExecutor(context)
    private val modeListener = AudioManager.OnModeChangedListener { onChanged() }
    private val deviceListener =
      AudioManager.OnCommunicationDeviceChangedListener { onChanged() }

    init {
      audioManager.addOnModeChangedListener(executor, modeListener)
      audioManager.addOnCommunicationDeviceChangedListener(executor, deviceListener)
    }

    override fun close() {
      runCatching { audioManager.removeOnModeChangedListener(modeListener) }
      runCatching { audioManager.removeOnCommunicationDeviceChangedListener(deviceListener) }
    }
  }

  companion object {
    private const val TAG = "JalrevelAudioRoute"
    const val PREFERENCE_KEY = "audio_input_mode"
    /**
     * Delay between passes while capturing.
     */
    private const val POLL_MS = 1_000L
    private const val INITIAL_RETRY_MS = 1_000L
    private const val MAX_RETRY_MS = 30_000L
    /**
     * How long a Bluetooth attempt may stay unconfirmed before it is rejected.
     */
    private const val ROUTE_CONFIRM_TIMEOUT_MS = 5_000L

    /**
     * A missing preference is passed on as null.
     */
    fun readMode(preferences: SharedPreferences): AudioInputMode =
      AudioInputMode.fromStoredValue(preferences.getString(PREFERENCE_KEY, null))

    /**
     * Below Android 12 there is no runtime connect permission, so this is always true there.
     */
    fun hasBluetoothPermission(context: Context): Boolean =
      Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
        ContextCompat.checkSelfPermission(
          context,
          Manifest.permission.BLUETOOTH_CONNECT,
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * True only on Android 12+, in a Bluetooth-preferring mode, without the permission.
     */
    fun needsBluetoothPermission(context: Context, mode: AudioInputMode): Boolean =
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
        mode != AudioInputMode.PHONE &&
        !hasBluetoothPermission(context)
  }
}
