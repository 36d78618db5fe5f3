/*
 * Loads streaming preferences from the private "stream_settings" file into a form, lets the user
 * pick a mode and other streaming options, and writes everything back only when Done passes
 * validation. The live flag from the launching intent is read once; while it is set, the mode
 * radios and device pairing are disabled and the stored mode flags are left as they are. The mode
 * radio group drives two switches, and those switches are what get saved. An AudioInputRouter is
 * started in onCreate, refreshed after resume and after the Bluetooth permission result, and
 * closed in onDestroy.
 */
package com.jalrevel.rtmpcamera

import android.app.role.RoleManager
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.textfield.TextInputLayout
import com.jalrevel.rtmpcamera.databinding.ActivitySettingsBinding

class SettingsActivity : AppCompatActivity() {
    companion object {
        /**
         * Intent extra that locks mode and pairing changes when true; pairing is always opened
         * with it set to false.
         */
        const val EXTRA_LIVE_ACTIVE = "live_active"
        /**
         * Request code sent with the home-role request intent.
         */
        private const val REQUEST_HOME_ROLE = 4201
    }

    private lateinit var binding: ActivitySettingsBinding
    private val prefs by lazy { getSharedPreferences("stream_settings", MODE_PRIVATE) }
    private val deviceCredentials by lazy { DeviceCredentialStore(this) }
    /**
     * Read once from the intent in onCreate and never changed afterwards, so the lock lasts for
     * the whole life of this screen.
     */
    private var liveModeLocked = false
    /**
     * Kept in memory and applied to the router right away, but only persisted when Done succeeds.
     */
    private var selectedAudioInputMode = AudioInputMode.AUTO
    private var audioInputRouter: AudioInputRouter? = null
    /**
     * Registered as a field initializer so it exists before the activity starts, as the Activity
     * Result API requires. The router is refreshed whether or not permission was granted.
     */
    private val bluetoothPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        audioInputRouter?.refresh()
    }
    /**
     * Guarded because AppUpdater may call this before the binding exists.
     */
    private val updateStatus: (String) -> Unit = { message ->
        if (::binding.isInitialized) binding.updateStatusText.setText(message)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs before any view reads prefs, so the form shows the migrated values.
        ManualSettingsPrivacyMigration.apply(this)

        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applyReadableSettingsTheme(binding.root)
        binding.versionText.setText("Phiên bản ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
        liveModeLocked = intent.getBooleanExtra(EXTRA_LIVE_ACTIVE, false)

        binding.autoModeEnabled.setChecked(prefs.getBoolean("auto_mode_enabled", false))
        binding.offlineModeEnabled.setChecked(prefs.getBoolean("offline_recording_mode", false))
        // Offline takes priority over auto: with both flags true, Offline is checked.
        binding.modeGroup.check(
            when {
                binding.offlineModeEnabled.isChecked -> R.id.modeOffline
                binding.autoModeEnabled.isChecked -> R.id.modeAuto
                else -> R.id.modeManual
            }
        )
        // The switches are derived from the checked radio. Auto sets auto=true and offline=false.
        // Offline sets both to true. Manual sets both to false. So offline always implies the auto
        // flag.
        binding.modeGroup.setOnCheckedChangeListener { _, checkedId ->
            binding.autoModeEnabled.setChecked(checkedId != R.id.modeManual)
            binding.offlineModeEnabled.setChecked(checkedId == R.id.modeOffline)
            applyModeUi()
        }
        // With the radios disabled while live, the user cannot fire the listener above.
        listOf(binding.modeAuto, binding.modeOffline, binding.modeManual).forEach {
            it.isEnabled = !liveModeLocked
        }
        binding.offlineExportButton.setOnClickListener {
            startActivity(Intent(this, OfflineExportActivity::class.java))
        }
        binding.devicePairingButton.isEnabled = !liveModeLocked
        binding.devicePairingButton.alpha = if (liveModeLocked) 0.5f else 1f
        // The click handler repeats the live check, so a click that still reaches the button does
        // nothing while live.
        binding.devicePairingButton.setOnClickListener {
            if (!liveModeLocked) {
                startActivity(
                    Intent(this, DevicePairingActivity::class.java)
                        .putExtra(EXTRA_LIVE_ACTIVE, false)
                )
            }
        }
        binding.dedicatedStartupButton.setOnClickListener { requestDedicatedHomeRole() }
        applyModeUi()
        updateDeviceApprovalStatus()
        updateDedicatedStartupUi()
        binding.updateButton.setOnClickListener { AppUpdater.check(this, false, false, updateStatus) }

        val qualities = listOf(
            "720p (1280×720)",
            "1080p (1920×1080)"
        )
        binding.qualityInput.setAdapter(
            ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, qualities)
        )
        // The position passed to the item click listener indexes this list, because the adapter is
        // built in the same order.
        val audioInputModes = AudioInputMode.entries
        selectedAudioInputMode = AudioInputRouter.readMode(prefs)
        binding.audioInputInput.setAdapter(
            ArrayAdapter(
                this, android.R.layout.simple_dropdown_item_1line,
                audioInputModes.map { it.displayName }
            )
        )
        // Passing false stops the dropdown from filtering its items by this text.
        binding.audioInputInput.setText(selectedAudioInputMode.displayName, false)
        // The state callback may arrive off the main thread, so the status text is updated through
        // runOnUiThread.
        audioInputRouter = AudioInputRouter(this) { state ->
            runOnUiThread { binding.audioInputStatusText.setText(state.settingsDescription()) }
        }
        audioInputRouter?.start(selectedAudioInputMode)
        binding.audioInputInput.setOnItemClickListener { _, _, position, _ ->
            selectedAudioInputMode = audioInputModes[position]
            audioInputRouter?.setMode(selectedAudioInputMode)
            requestBluetoothPermissionIfNeeded()
        }

        binding.urlInput.setText(prefs.getString("rtmp_url", ""))
        binding.url2Input.setText(prefs.getString("rtmp_url_2", ""))
        binding.url3Input.setText(prefs.getString("rtmp_url_3", ""))
        binding.stream1Enabled.setChecked(prefs.getBoolean("stream_1_enabled", true))
        binding.stream2Enabled.setChecked(prefs.getBoolean("stream_2_enabled", false))
        binding.stream3Enabled.setChecked(prefs.getBoolean("stream_3_enabled", false))
        binding.batterySaverEnabled.setChecked(prefs.getBoolean("battery_saver_enabled", false))
        binding.overlayInput.setText(prefs.getString("overlay_url", ""))

        val savedQuality = prefs.getString("quality", "720p")
        // Any stored value other than "1080p", including a missing one, shows the 720p entry.
        binding.qualityInput.setText(qualities[if (savedQuality == "1080p") 1 else 0], false)

        binding.doneButton.setOnClickListener {
            // On validation failure the screen stays open with the field error shown.
            if (saveSettings()) finish()
        }
        binding.backButton.setOnClickListener { finish() }
    }

    private fun applyModeUi() {
        // Visibility and hint text are derived from the radio that is checked now, so this must
        // rerun after every mode change.
        val autoMode = binding.modeGroup.checkedRadioButtonId == R.id.modeAuto
        val offlineMode = binding.modeGroup.checkedRadioButtonId == R.id.modeOffline
        binding.manualSettingsGroup.visibility =
            if (binding.modeGroup.checkedRadioButtonId == R.id.modeManual) View.VISIBLE else View.GONE
        binding.offlineSection.visibility = if (offlineMode) View.VISIBLE else View.GONE
        binding.modeHint.setText(
            when {
                autoMode -> "Giải, sân, overlay và đích phát do Admin cấu hình trong quản trị AutoLive. Không cần chỉnh gì thêm trên máy."
                offlineMode -> "Nút trên màn camera ghi video vào máy, không phát Live. Bản ghi tự lấy giải và sân Admin đã gán (không cần đích phát); về nơi có mạng thì xuất từng trận kèm bảng điểm."
                else -> "Tự nhập URL RTMP/SRT và link overlay. Máy không nhận giải, sân hay Stream Key từ server."
            }
        )
        binding.settingsSubtitle.setText(
            if (liveModeLocked) "Đang Live hoặc đang ghi: hãy dừng trước khi đổi chế độ"
            else "Chọn chế độ rồi bấm Lưu"
        )
    }

    private fun updateDeviceApprovalStatus() {
        val paired = deviceCredentials.isPaired()
        binding.deviceApprovalStatus.setText(
            if (paired) "✓ Thiết bị đã được JalreVel Admin phê duyệt"
            else "⚠ Bắt buộc ghép và được Admin phê duyệt trước khi Live"
        )
        binding.devicePairingButton.setText(
            if (paired) "XEM THIẾT BỊ ĐÃ GHÉP" else "QUÉT QR THÊM THIẾT BỊ"
        )
        // setText above resets the text first, so repeated calls from onResume never stack this
        // note.
        if (liveModeLocked) binding.deviceApprovalStatus.append("\nDừng Live trước khi ghép lại hoặc xóa thiết bị")
    }

    private fun requestDedicatedHomeRole() {
        // RoleManager needs API 29. If the role is unavailable or already held, the code falls
        // through to the system home settings screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val roleManager = getSystemService(RoleManager::class.java)
            if (roleManager.isRoleAvailable(RoleManager.ROLE_HOME) &&
                !roleManager.isRoleHeld(RoleManager.ROLE_HOME)
            ) {
                startActivityForResult(
                    roleManager.createRequestRoleIntent(RoleManager.ROLE_HOME),
                    REQUEST_HOME_ROLE
                )
                return
            }
        }
        // Không xin được vai trò: mở màn cài đặt Màn hình chính của hệ thống.
        runCatching { startActivity(Intent(android.provider.Settings.ACTION_HOME_SETTINGS)) }
            .onFailure {
                // Reached when starting the home settings activity throws, for example when no
                // activity handles that action.
                binding.dedicatedStartupStatus.setText(
                    "Không mở được lựa chọn Màn hình chính trên thiết bị này"
                )
            }
    }

    private fun updateDedicatedStartupUi() {
        // The && short-circuits, so below API 29 the result is false and RoleManager is never
        // fetched.
        val isDefault = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            getSystemService(RoleManager::class.java).let {
                it.isRoleAvailable(RoleManager.ROLE_HOME) && it.isRoleHeld(RoleManager.ROLE_HOME)
            }
        binding.dedicatedStartupButton.text = if (isDefault) {
            "✓ ĐÃ BẬT TỰ MỞ SAU KHỞI ĐỘNG"
        } else {
            "THIẾT LẬP TỰ MỞ SAU KHỞI ĐỘNG"
        }
        binding.dedicatedStartupStatus.text = if (isDefault) {
            "AutoLive là Màn hình chính: app sẽ hiện lại sau khi máy khởi động"
        } else {
            "Máy chuyên dụng cần chọn Jalrevel Autolive làm ứng dụng Màn hình chính một lần"
        }
    }

    /**
     * Recolors the whole view tree recursively. A TextInputLayout is also a ViewGroup, so its
     * children, including the inner edit field, are still walked and get a TextView color.
     */
    private fun applyReadableSettingsTheme(root: View) {
        val primary = ContextCompat.getColor(this, R.color.settings_text)
        val secondary = ContextCompat.getColor(this, R.color.settings_muted)
        val surface = ContextCompat.getColor(this, R.color.settings_surface)
        window.statusBarColor = ContextCompat.getColor(this, R.color.settings_background)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.settings_background)
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        fun walk(view: View) {
            if (view is TextInputLayout) {
                view.setBoxBackgroundColor(surface)
                view.setDefaultHintTextColor(ColorStateList.valueOf(secondary))
                view.setBoxStrokeColorStateList(
                    ColorStateList.valueOf(
                        ContextCompat.getColor(this, R.color.brand_green)
                    )
                )
            } else if (view is TextView) {
                // The view tag picks the color; a TextView with no matching tag gets the primary
                // text color.
                when (view.tag) {
                    "section" -> view.setTextColor(
                        ContextCompat.getColor(this, R.color.settings_section)
                    )
                    "onbrand" -> view.setTextColor(ContextCompat.getColor(this, R.color.white))
                    "muted" -> view.setTextColor(secondary)
                    else -> view.setTextColor(primary)
                }
            }
            if (view is ViewGroup) {
                repeat(view.childCount) { walk(view.getChildAt(it)) }
            }
        }
        walk(root)
    }

    private fun saveSettings(): Boolean {
        val overlayUrl = binding.overlayInput.text?.toString()?.trim().orEmpty()
        val overlayUri = runCatching { Uri.parse(overlayUrl) }.getOrNull()
        val isValidOverlay = overlayUrl.isBlank() ||
            (overlayUri?.scheme.equals("https", true) && !overlayUri?.host.isNullOrBlank())
        if (!isValidOverlay) {
            binding.overlayLayout.error = "Hãy nhập link HTTPS đầy đủ"
            return false
        }
        binding.overlayLayout.error = null
        // Quality is taken from the prefix of the shown dropdown text, so anything that is not
        // 1080p is saved as "720p".
        val quality = if (binding.qualityInput.text.toString().startsWith("1080p")) "1080p" else "720p"

        // All keys go through one editor and are committed together by the final apply(), which
        // writes in the background.
        prefs.edit()
            .putString("rtmp_url", binding.urlInput.text?.toString()?.trim().orEmpty())
            .putString("rtmp_url_2", binding.url2Input.text?.toString()?.trim().orEmpty())
            .putString("rtmp_url_3", binding.url3Input.text?.toString()?.trim().orEmpty())
            .putBoolean("stream_1_enabled", binding.stream1Enabled.isChecked)
            .putBoolean("stream_2_enabled", binding.stream2Enabled.isChecked)
            .putBoolean("stream_3_enabled", binding.stream3Enabled.isChecked)
            .putBoolean("battery_saver_enabled", binding.batterySaverEnabled.isChecked)
            .putString("audio_input_mode", selectedAudioInputMode.storedValue)
            .putString("overlay_url", overlayUrl)
            .putString("quality", quality)
            .apply {
                // Chế độ chỉ được lưu khi không đang Live/ghi.
                if (!liveModeLocked) {
                    // This block sits inside Kotlin's apply scope function, not the editor's
                    // apply. When live-locked, both mode keys keep their stored values.
                    putBoolean("auto_mode_enabled", binding.autoModeEnabled.isChecked)
                    putBoolean("offline_recording_mode", binding.offlineModeEnabled.isChecked)
                }
            }
            .apply()

        // Reached only after validation passes, and the edit is already queued.
        return true
    }


    override fun onResume() {
        super.onResume()
        // Skips the refresh work if onCreate did not finish setting up the binding.
        if (::binding.isInitialized) {
            // Tự kiểm tra cập nhật, trừ khi đang Live/ghi.
            binding.root.post {
                // The posted block runs later, so finishing and destroyed are checked again at
                // that point; no update check runs while live.
                if (!isFinishing && !isDestroyed && !liveModeLocked) {
                    AppUpdater.check(this, true, false, updateStatus)
                }
            }
            updateDeviceApprovalStatus()
            updateDedicatedStartupUi()
            // Picks up audio devices that may have changed while the screen was paused.
            audioInputRouter?.refresh()
        }
    }

    private fun requestBluetoothPermissionIfNeeded() {
        // The permission prompt is shown only when the router reports that the newly chosen mode
        // needs it.
        if (AudioInputRouter.needsBluetoothPermission(this, selectedAudioInputMode)) {
            bluetoothPermissionLauncher.launch(android.Manifest.permission.BLUETOOTH_CONNECT)
        }
    }

    override fun onDestroy() {
        // The router is released before the superclass finishes tearing the activity down.
        audioInputRouter?.close()
        super.onDestroy()
    }
}
