/*
 * Pairs this device with an admin server by scanning a QR code, then shows the device's control
 * configuration. parseQr turns a scan into an https origin and a one-time token. beginPairing
 * posts a scan request that returns a confirmation code, and pollPairing asks for status on
 * pollHandler until a device token arrives. completeApprovedPairing then stores that token in
 * DeviceCredentialStore and calls refreshConfig. Network calls run one at a time on a
 * single-thread executor, and their results are applied on the UI thread; incrementing
 * pairingGeneration or configGeneration makes in-flight callbacks drop their results, and any
 * pairing change is refused while pairingMutationLocked reports live activity.
 */
package com.jalrevel.rtmpcamera

import android.app.AlertDialog
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import com.google.android.gms.common.moduleinstall.InstallStatusListener
import com.google.android.gms.common.moduleinstall.ModuleInstall
import com.google.android.gms.common.moduleinstall.ModuleInstallRequest
import com.google.android.gms.common.moduleinstall.ModuleInstallStatusUpdate
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import com.jalrevel.rtmpcamera.databinding.ActivityDevicePairingBinding
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.Executors

/**
 * Client pairing screen for the Admin automation device.
 *
 * Scans a pairing QR, exchanges the pairing token, stores the device token through
 * [DeviceCredentialStore], and pulls device-scoped control configuration.
 */
class DevicePairingActivity : AppCompatActivity() {
    private lateinit var binding: ActivityDevicePairingBinding
    private lateinit var credentials: DeviceCredentialStore
    private lateinit var api: AutoliveDeviceApi

    /**
     * Set once from the launching intent's EXTRA_LIVE_ACTIVE. While true, pairingMutationLocked
     * returns true for the whole life of this screen.
     */
    private var liveModeLocked = false
    /**
     * Each pairing attempt takes the next value, and callbacks holding an older value do nothing.
     * discardPendingPairing and onDestroy cancel work by incrementing it. It is volatile because
     * the executor thread reads it before posting to the UI thread.
     */
    @Volatile private var pairingGeneration = 0
    /**
     * Works like pairingGeneration but for config loads, so an older load's response or 401 retry
     * is ignored once a newer refreshConfig starts.
     */
    @Volatile private var configGeneration = 0
    @Volatile private var activityDestroyed = false
    /**
     * Stops a second scanner UI from opening when more than one install callback reports that the
     * module is ready.
     */
    private var scannerOpening = false
    /**
     * Set only between a successful scan and the end of that attempt. pollPairing stops if either
     * value is null, and renderPairState keeps the scan button disabled while a token is pending.
     */
    private var pendingOrigin: String? = null
    private var pendingToken: String? = null
    /**
     * Delay between status polls. It comes from the server's poll_after_seconds clamped to 2..30,
     * so 60 becomes 30 and 1 becomes 2.
     */
    private var pollSeconds = 3L
    /**
     * Backoff for config retries after HTTP 401, doubling up to a cap: 2, 4, 8, 16, 30, 30
     * seconds. A successful load resets it to 2.
     */
    private var configRetrySeconds = 2L
    /**
     * Status polls, approval retries and config retries all share this handler, so
     * removeCallbacksAndMessages(null) clears every one of them at once.
     */
    private val pollHandler = Handler(Looper.getMainLooper())
    /**
     * A single thread means pairing and config requests never overlap, and later submissions queue
     * behind a slow call.
     */
    private val executor = Executors.newSingleThreadExecutor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDevicePairingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        credentials = DeviceCredentialStore(this)
        api = AutoliveDeviceApi(this)
        // When the caller reports that Live is active, this screen can display state but cannot
        // scan, unpair or reload config.
        liveModeLocked = intent.getBooleanExtra(EXTRA_LIVE_ACTIVE, false)

        binding.deviceNameInput.setText(credentials.deviceName())
        binding.backButton.setOnClickListener { finish() }
        binding.scanQrButton.setOnClickListener { scanQr() }
        binding.refreshConfigButton.setOnClickListener { refreshConfig() }
        binding.unpairButton.setOnClickListener { confirmUnpair() }

        renderPairState()
        // Only a paired device has credentials for the config call, so an unpaired device skips
        // it.
        if (credentials.isPaired()) refreshConfig()
    }

    private fun scanQr() {
        if (activityDestroyed) return
        if (pairingMutationLocked()) {
            setStatus("Hãy dừng Live trước khi ghép lại thiết bị")
            return
        }
        // The name is required because it is stored before any scan starts; a blank name stops
        // here with an error on the field.
        val name = binding.deviceNameInput.text?.toString()?.trim().orEmpty()
        if (name.isBlank()) {
            binding.deviceNameInput.error = "Nhập tên thiết bị"
            return
        }
        credentials.setDeviceName(name)
        val options = GmsBarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
            .enableAutoZoom()
            .build()
        val scanner = GmsBarcodeScanning.getClient(this, options)
        val installer = ModuleInstall.getClient(this)
        // Lock the trigger while Play services checks or downloads the optional module.
        binding.scanQrButton.isEnabled = false
        setStatus("Đang chuẩn bị máy quét QR…")
        // The code scanner ships as an optional Play services module. If it is present, the
        // scanner opens directly; otherwise installation is requested, and the scanner opens once
        // the listener reports completion.
        installer.areModulesAvailable(scanner)
            .addOnSuccessListener { availability ->
                if (activityDestroyed) return@addOnSuccessListener
                if (availability.areModulesAvailable()) {
                    openScanner(scanner)
                } else {
                    // Declared lateinit so the listener can unregister itself from inside its own
                    // lambda on every terminal state.
                    lateinit var moduleListener: InstallStatusListener
                    moduleListener = InstallStatusListener listener@{ installStatus ->
                        if (activityDestroyed) {
                            installer.unregisterListener(moduleListener)
                            return@listener
                        }
                        val progress = installStatus.progressInfo
                        // A percentage is shown only when the total size is known. Long integer
                        // division truncates, so 3 of 12 MB gives 25 and 1 of 3 bytes gives 33.
                        if (progress != null && progress.totalBytesToDownload > 0L) {
                            val pct = progress.bytesDownloaded * 100 / progress.totalBytesToDownload
                            setStatus("Đang tải máy quét QR… $pct%")
                        }
                        when (installStatus.installState) {
                            ModuleInstallStatusUpdate.InstallState.STATE_FAILED,
                            ModuleInstallStatusUpdate.InstallState.STATE_CANCELED -> {
                                installer.unregisterListener(moduleListener)
                                binding.scanQrButton.isEnabled = true
                                setStatus("Không tải được máy quét QR, hãy kiểm tra mạng")
                            }
                            ModuleInstallStatusUpdate.InstallState.STATE_COMPLETED -> {
                                installer.unregisterListener(moduleListener)
                                openScanner(scanner)
                            }
                            else -> Unit
                        }
                    }
                    val request = ModuleInstallRequest.newBuilder()
                        .addApi(scanner)
                        .setListener(moduleListener)
                        .build()
                    // An already-installed response is handled here directly. scannerOpening keeps
                    // this path and the listener's completion from both opening a scanner.
                    installer.installModules(request)
                        .addOnSuccessListener { response ->
                            if (activityDestroyed) return@addOnSuccessListener
                            if (response.areModulesAlreadyInstalled()) openScanner(scanner)
                        }
                        .addOnFailureListener {
                            if (activityDestroyed) return@addOnFailureListener
                            installer.unregisterListener(moduleListener)
                            binding.scanQrButton.isEnabled = true
                            setStatus("Không tải được máy quét QR, hãy kiểm tra Google Play services")
                        }
                }
            }
            .addOnFailureListener {
                if (activityDestroyed) return@addOnFailureListener
                binding.scanQrButton.isEnabled = true
                setStatus("Không kiểm tra được máy quét QR")
            }
    }

    private fun openScanner(scanner: GmsBarcodeScanner) {
        // Live may have started while the module downloaded, so the lock is checked again just
        // before the scanner UI opens.
        if (activityDestroyed || scannerOpening || pairingMutationLocked()) return
        scannerOpening = true
        scanner.startScan()
            .addOnSuccessListener { barcode ->
                if (activityDestroyed) return@addOnSuccessListener
                // Every outcome (success, cancel, failure) clears scannerOpening and re-enables
                // the button, so the user can always scan again.
                scannerOpening = false
                binding.scanQrButton.isEnabled = true
                // A null raw value becomes an empty string, which parseQr rejects.
                val parsed = parseQr(barcode.rawValue.orEmpty())
                if (parsed == null) setStatus("QR không đúng định dạng AutoLive RallyBoard")
                else beginPairing(parsed.first, parsed.second)
            }
            .addOnCanceledListener {
                if (activityDestroyed) return@addOnCanceledListener
                scannerOpening = false
                binding.scanQrButton.isEnabled = true
                setStatus(if (credentials.isPaired()) "Thiết bị đã ghép với Admin" else "Đã hủy quét QR")
            }
            .addOnFailureListener {
                if (activityDestroyed) return@addOnFailureListener
                scannerOpening = false
                binding.scanQrButton.isEnabled = true
                setStatus("Không mở được máy quét QR")
            }
    }

    /**
     * Accepts either a JSON object or a URI, and returns origin and token only when both are
     * present and the origin passes the host check; otherwise it returns null.
     */
    private fun parseQr(raw: String): Pair<String, String>? {
        var origin: String? = null
        var token: String? = null
        // Text that is not JSON makes JSONObject throw; runCatching swallows the error and the URI
        // form is tried next. Origin keys are tried in order, and the first non-blank one wins.
        runCatching {
            val json = JSONObject(raw)
            origin = listOf("origin", "public_origin", "server_origin").firstNotNullOfOrNull {
                json.optString(it).takeIf(String::isNotBlank)
            }
            token = json.optString("token").takeIf(String::isNotBlank)
        }
        // The URI form is tried only when JSON gave no token; it overwrites any origin found in
        // JSON. With no origin parameter, an https URI's own scheme and authority become the
        // origin.
        if (token == null) {
            runCatching {
                val uri = Uri.parse(raw)
                token = uri.getQueryParameter("token")
                origin = uri.getQueryParameter("origin") ?: uri.getQueryParameter("server")
                    ?: uri.getQueryParameter("public_origin")
                    ?: uri.getQueryParameter("server_origin")
                    ?: uri.scheme?.takeIf { it == "https" }?.let { "$it://${uri.authority}" }
            }
        }
        val cleanOrigin = origin?.trimEnd('/') ?: return null
        val parsedUri = Uri.parse(cleanOrigin)
        val host = parsedUri.host?.lowercase(Locale.ROOT) ?: return null
        // The host is lowercased with Locale.ROOT before comparison. Only https is allowed, and
        // the host must be the fixed admin domain or a subdomain of it; the leading dot in the
        // suffix check rejects hosts that merely end with the same letters.
        if (parsedUri.scheme != "https" || (host != "rallyboard.example" && !host.endsWith(".rallyboard.example"))) return null
        val cleanToken = token?.takeIf(String::isNotBlank) ?: return null
        return cleanOrigin to cleanToken
    }

    private fun beginPairing(origin: String, token: String) {
        if (activityDestroyed || pairingMutationLocked()) {
            setStatus("Hãy dừng Live trước khi ghép lại thiết bị")
            return
        }
        pendingOrigin = origin
        pendingToken = token
        // A new generation invalidates polls and callbacks left over from any earlier attempt.
        val myGeneration = ++pairingGeneration
        binding.scanQrButton.isEnabled = false
        setStatus("Đang gửi thông tin thiết bị…")
        submitNetworkWork {
            val response = api.pairing(origin, JSONObject()
                .put("action", "scan")
                .put("token", token)
                .put("device", api.deviceInfo()))
            // Checked on the worker so a stale or destroyed attempt does not post to the UI at
            // all.
            if (activityDestroyed || myGeneration != pairingGeneration) return@submitNetworkWork
            runOnUiThread {
                // Checked again on the UI thread, because discardPendingPairing or onDestroy may
                // have run between the post and its execution.
                if (activityDestroyed || myGeneration != pairingGeneration) return@runOnUiThread
                val body = response.payload()
                val code = body?.optString("confirmation_code").orEmpty()
                if (!response.isSuccessful() || code.isBlank()) {
                    binding.scanQrButton.isEnabled = true
                    setStatus(response.message ?: "Không thể bắt đầu ghép thiết bị")
                    discardPendingPairing()
                    return@runOnUiThread
                }
                // Spaces the code out character by character for comparison with the admin screen,
                // so 482913 shows as 4 8 2 9 1 3.
                binding.confirmationCodeText.text = code.chunked(1).joinToString(" ")
                pollSeconds = (body?.optLong("poll_after_seconds", 3L) ?: 3L).coerceIn(2L, 30L)
                setStatus("So sánh mã này với Admin rồi chờ duyệt…")
                schedulePoll(myGeneration)
            }
        }
    }

    /**
     * The default argument binds the current attempt. Clearing the handler first keeps at most one
     * queued poll.
     */
    private fun schedulePoll(myGeneration: Int = pairingGeneration) {
        pollHandler.removeCallbacksAndMessages(null)
        if (activityDestroyed || myGeneration != pairingGeneration) return
        pollHandler.postDelayed({ if (!activityDestroyed && myGeneration == pairingGeneration) pollPairing(myGeneration) }, pollSeconds * 1_000L)
    }

    private fun pollPairing(myGeneration: Int = pairingGeneration) {
        if (activityDestroyed || myGeneration != pairingGeneration) return
        val origin = pendingOrigin ?: return
        val token = pendingToken ?: return
        submitNetworkWork {
            val response = api.pairing(origin, JSONObject()
                .put("action", "status")
                .put("token", token)
                .put("device_id", credentials.deviceId()))
            if (activityDestroyed || myGeneration != pairingGeneration) return@submitNetworkWork
            runOnUiThread {
                if (activityDestroyed || myGeneration != pairingGeneration) return@runOnUiThread
                val body = response.payload()
                val deviceToken = body?.optString("device_token").orEmpty()
                val status = body?.optString("status").orEmpty()
                // Checks run in priority order. A device token means approval. Expired or rejected
                // ends the attempt. httpCode 0 counts as a lost connection and is retried. Any
                // other failure ends the attempt, and a successful reply without a token keeps
                // polling.
                if (response.isSuccessful() && deviceToken.isNotBlank()) {
                    // The realtime descriptor is optional; only a Valid parse is passed on as
                    // canonical JSON, and anything else passes null.
                    val descriptor = AutoliveRealtimeDescriptor.parseContainer(body)
                    completeApprovedPairing(
                        origin,
                        deviceToken,
                        (descriptor as? AutoliveRealtimeDescriptorUpdate.Valid)?.descriptor?.canonicalJson(),
                        myGeneration,
                    )
                } else if (status.equals("expired", true) || status.equals("rejected", true)) {
                    binding.scanQrButton.isEnabled = true
                    setStatus(if (status.equals("expired", true)) "QR đã hết hạn, hãy tạo QR mới" else "Admin đã từ chối thiết bị")
                    discardPendingPairing()
                } else if (response.httpCode == 0) {
                    setStatus("Mất mạng, sẽ thử lại…")
                    schedulePoll(myGeneration)
                } else if (!response.isSuccessful()) {
                    binding.scanQrButton.isEnabled = true
                    setStatus(response.message ?: "Không kiểm tra được trạng thái ghép")
                    discardPendingPairing()
                } else {
                    schedulePoll(myGeneration)
                }
            }
        }
    }

    private fun completeApprovedPairing(
        origin: String,
        deviceToken: String,
        realtimeDescriptorJson: String?,
        myGeneration: Int,
    ) {
        if (activityDestroyed || myGeneration != pairingGeneration) return
        // An approval is held, not dropped. While Live activity locks pairing, or while the save
        // below fails, it is retried every second. The pending token stays in place until a save
        // succeeds, and the generation check ends these retries if the attempt is discarded.
        if (pairingMutationLocked()) {
            setStatus("Đã được duyệt • đang chờ phiên Live cũ dừng an toàn…")
            pollHandler.postDelayed({ completeApprovedPairing(origin, deviceToken, realtimeDescriptorJson, myGeneration) }, 1_000L)
            return
        }
        if (!credentials.save(origin, deviceToken, realtimeDescriptorJson)) {
            setStatus("Đã được duyệt • đang chờ phiên Live cũ dừng an toàn…")
            pollHandler.postDelayed({ completeApprovedPairing(origin, deviceToken, realtimeDescriptorJson, myGeneration) }, 1_000L)
            return
        }
        // Discarding only after a successful save bumps pairingGeneration, so any poll still
        // queued for this attempt does nothing.
        discardPendingPairing()
        binding.confirmationCodeText.text = "ĐÃ DUYỆT"
        setStatus("Thiết bị đã được Admin phê duyệt")
        renderPairState()
        refreshConfig()
    }

    private fun refreshConfig() {
        if (activityDestroyed) return
        if (pairingMutationLocked()) {
            setStatus("Hãy chờ phiên Live dừng xong trước khi tải lại cấu hình thiết bị")
            return
        }
        if (!credentials.isPaired()) {
            setStatus("Thiết bị chưa ghép với RallyBoard Admin")
            return
        }
        // Each load takes a new generation, so an older response that arrives late is ignored.
        val myGeneration = ++configGeneration
        setStatus("Đang tải cấu hình từ Admin…")
        submitNetworkWork {
            val response = api.control("config")
            if (activityDestroyed || myGeneration != configGeneration) return@submitNetworkWork
            runOnUiThread {
                if (activityDestroyed || myGeneration != configGeneration) return@runOnUiThread
                // A mismatched epoch means the stored credentials changed while the request was in
                // flight, so the result belongs to old credentials and the load restarts with the
                // current ones.
                if (!credentials.isCredentialEpochCurrent(response.credentialEpoch)) {
                    setStatus("Thông tin ghép đã thay đổi, đang tải lại…")
                    refreshConfig()
                    return@runOnUiThread
                }
                // Pairing is cleared only if the epoch still matches; a STALE_EPOCH result means
                // newer credentials exist, so they are reloaded instead of cleared.
                if (AutoliveDeviceAuthPolicy.shouldClearPairing(response.httpCode, response.errorCode)) {
                    val cleared = credentials.clearPairingIfCredentialEpochCurrent(response.credentialEpoch)
                    if (cleared == DeviceCredentialStore.CredentialClearResult.STALE_EPOCH) {
                        refreshConfig()
                        return@runOnUiThread
                    }
                    renderPairState()
                    setStatus(
                        if (cleared == DeviceCredentialStore.CredentialClearResult.WRITE_FAILED)
                            "Thiết bị đã bị thu hồi; bộ nhớ đang lỗi, hãy ghép lại sau khi mở lại app"
                        else "Thiết bị đã bị thu hồi, cần ghép lại"
                    )
                    return@runOnUiThread
                }
                // A 401 that the policy does not treat as revocation is retried with backoff; the
                // value shown is the delay actually used, taken before doubling.
                if (response.httpCode == 401) {
                    val retrySeconds = configRetrySeconds
                    configRetrySeconds = (retrySeconds * 2).coerceAtMost(30L)
                    setStatus("Máy chủ tạm thời chưa xác thực được thiết bị • thử lại sau ${retrySeconds}s")
                    pollHandler.postDelayed({
                        // The retry runs only if no newer load started and the credentials are
                        // unchanged.
                        if (!activityDestroyed && myGeneration == configGeneration && credentials.isCredentialEpochCurrent(response.credentialEpoch)) refreshConfig()
                    }, retrySeconds * 1_000L)
                    return@runOnUiThread
                }
                if (!response.isSuccessful()) {
                    setStatus(response.message ?: "Không tải được cấu hình")
                    return@runOnUiThread
                }
                configRetrySeconds = 2L
                // A missing payload becomes an empty object, so every field below falls back to
                // its default or a dash.
                val data = response.payload() ?: JSONObject()
                persistRealtimeDescriptor(data, response.credentialEpoch)
                // Reads enabled first, then is_enabled, then defaults to false.
                val enabled = data.optBoolean("enabled", data.optBoolean("is_enabled", false))
                val tournamentName = objectLabel(data, "tournament").ifBlank { "—" }
                val courtName = objectLabel(data, "court").ifBlank { "—" }
                val destination = objectLabel(data, "destination").ifBlank {
                    data.optString("destination_label", "—")
                }
                binding.deviceConfigText.text = buildString {
                    appendLine("Trạng thái: ${if (enabled) "Sẵn sàng" else "Chưa được bật"}")
                    appendLine("Phiên bản cấu hình: ${data.optString("config_revision", "—")}")
                    appendLine("Giải: $tournamentName")
                    appendLine("Sân: $courtName")
                    append("Đích phát: $destination")
                }
                setStatus("Đã đồng bộ cấu hình thiết bị")
            }
        }
    }

    /**
     * Missing leaves the stored descriptor untouched, Invalid clears it, and Valid stores its
     * canonical JSON. Every write is tagged with the response's credential epoch.
     */
    private fun persistRealtimeDescriptor(payload: JSONObject, credentialEpoch: Long?) {
        when (val descriptor = AutoliveRealtimeDescriptor.parseContainer(payload)) {
            AutoliveRealtimeDescriptorUpdate.Missing -> Unit
            AutoliveRealtimeDescriptorUpdate.Invalid ->
                credentials.saveRealtimeDescriptor(null, credentialEpoch)
            is AutoliveRealtimeDescriptorUpdate.Valid ->
                credentials.saveRealtimeDescriptor(descriptor.descriptor.canonicalJson(), credentialEpoch)
        }
    }

    /**
     * Prefers a nested object's label, then its name, then a flat "<key>_name" field. For example
     * {"court":{"name":"A"}} gives A, {"court_name":"B"} gives B, and neither gives an empty
     * string.
     */
    private fun objectLabel(payload: JSONObject, key: String): String {
        val nested = payload.optJSONObject(key)
        if (nested != null) {
            nested.optString("label").takeIf(String::isNotBlank)?.let { return it }
            nested.optString("name").takeIf(String::isNotBlank)?.let { return it }
        }
        return payload.optString("${key}_name")
    }

    private fun renderPairState() {
        val paired = credentials.isPaired()
        val locked = pairingMutationLocked()
        binding.scanQrButton.text = if (paired) "QUÉT QR GHÉP LẠI" else "QUÉT QR THÊM THIẾT BỊ"
        // Scanning is disabled while Live activity locks pairing or while an attempt is waiting
        // for approval.
        binding.scanQrButton.isEnabled = !locked && pendingToken == null
        binding.refreshConfigButton.visibility = if (paired) View.VISIBLE else View.GONE
        binding.refreshConfigButton.isEnabled = !locked
        binding.unpairButton.visibility = if (paired) View.VISIBLE else View.GONE
        binding.unpairButton.isEnabled = !locked
        if (!paired) binding.deviceConfigText.text = "Thiết bị chưa được ghép với RallyBoard Admin."
        // The lock message replaces whatever status was shown, so it is called after other status
        // updates when the lock must be visible.
        if (locked) setStatus("Hãy chờ phiên Live dừng xong trước khi ghép lại hoặc xóa thiết bị")
    }

    private fun confirmUnpair() {
        if (pairingMutationLocked()) {
            setStatus("Hãy chờ phiên Live dừng xong trước khi xóa ghép thiết bị")
            return
        }
        AlertDialog.Builder(this)
            .setTitle("Xóa ghép thiết bị?")
            .setMessage(
                "Thiết bị phải quét QR và được Admin duyệt lại trước khi dùng chế độ tự động.",
            )
            .setNegativeButton("Hủy", null)
            .setPositiveButton("Xóa") { _, _ ->
                if (!credentials.clearPairingIfNoLiveIntent()) {
                    renderPairState()
                    setStatus("Phiên Live vừa thay đổi • chưa thể xóa thiết bị")
                    return@setPositiveButton
                }
                discardPendingPairing()
                binding.confirmationCodeText.text = "— — — — — —"
                renderPairState()
                setStatus("Đã xóa thông tin ghép thiết bị")
            }
            .show()
    }

    private fun discardPendingPairing() {
        // Incrementing the generation turns in-flight pairing callbacks and queued polls into
        // no-ops. Clearing the handler also drops pending config retries.
        pairingGeneration += 1
        pollHandler.removeCallbacksAndMessages(null)
        pendingToken = null
        pendingOrigin = null
    }

    /**
     * True if this screen was opened during Live or any stored live-session, stop, resume,
     * reconciliation or manual-live flag is set.
     */
    private fun pairingMutationLocked(): Boolean = liveModeLocked ||
        credentials.activeLiveSession() != null ||
        credentials.pendingLiveStop() != null ||
        credentials.isManagedResumeRequested() ||
        credentials.isServerReconciliationRequired() ||
        ManualLiveIntentStore.isRequested(this)

    private fun submitNetworkWork(work: () -> Unit) {
        // After shutdownNow in onDestroy, execute throws; runCatching catches the exception and a
        // status message is shown only if the screen is still alive.
        runCatching { executor.execute(work) }
            .onFailure {
                if (!activityDestroyed) {
                    runOnUiThread {
                        if (!activityDestroyed) setStatus("Tác vụ đã đóng, hãy thử lại")
                    }
                }
            }
    }

    private fun setStatus(value: String) {
        binding.pairingStatusText.text = value
    }

    override fun onDestroy() {
        // The flag and both generations are set before the executor stops, so a request already
        // running discards its result instead of touching the views.
        activityDestroyed = true
        pairingGeneration += 1
        configGeneration += 1
        pollHandler.removeCallbacksAndMessages(null)
        executor.shutdownNow()
        super.onDestroy()
    }

    companion object {
        /**
         * Intent extra key; a true value opens this screen locked for pairing changes.
         */
        const val EXTRA_LIVE_ACTIVE = "live_active"
    }
}
