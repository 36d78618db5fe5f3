/*
 * Drives the device pairing screen against AdminServer, a local admin server whose answers each
 * test controls. Scans are fed through ShadowGmsBarcodeScanning, and the screen then shows a
 * confirmation code and waits for the admin's approval, rejection, expiry or revocation before
 * pulling the device config. Pairing state lives in DeviceCredentialStore, backed by
 * AndroidKeyStoreStandIn, which is installed before each test. The paired helper pairs directly
 * through the device API, so a test can begin already paired. Status text is awaited by running
 * the main looper, since results from the pairing calls only show once the looper runs.
 */
package com.jalrevel.rtmpcamera

import android.app.AlertDialog
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.jalrevel.rtmpcamera.stubs.AdminServer
import com.jalrevel.rtmpcamera.stubs.AndroidKeyStoreStandIn
import com.jalrevel.rtmpcamera.stubs.ShadowGmsBarcodeScanning
import com.jalrevel.rtmpcamera.stubs.ShadowModuleInstall
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowGmsBarcodeScanning::class, ShadowModuleInstall::class])
class DevicePairingTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A new DeviceCredentialStore is built on each read, so every check goes through a fresh store
     * object.
     */
    private val credentials get() = DeviceCredentialStore(app)
    private lateinit var server: AdminServer

    @Before fun start() {
        // The key store is installed before the server starts and before any credential store is
        // used.
        AndroidKeyStoreStandIn.install()
        server = AdminServer()
    }

    @After fun stop() = server.close()

    /** Runs the main looper (and its clock) until [done], while pairing calls go out on their thread. */
    private fun until(done: () -> Boolean) = runMainLooperUntil(15_000, 250, done = done)

    /**
     * Records each value the status text takes, in order. Statuses that are replaced before a poll
     * sees them can still be asserted later.
     */
    private class Screen(val activity: DevicePairingActivity) {
        val statuses = mutableListOf<String>()
        init {
            text(R.id.pairingStatusText).addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit
                override fun onTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit
                override fun afterTextChanged(s: Editable) { statuses += s.toString() }
            })
        }
        fun text(id: Int): TextView = activity.requireViewById(id)
        val status get() = text(R.id.pairingStatusText).text.toString()
        // qr is what the scanner shadow returns for the next scan, and it may be null. The click
        // then runs the screen's scan flow.
        fun scan(qr: String?) {
            ShadowGmsBarcodeScanning.inFrontOfCamera = qr
            activity.findViewById<View>(R.id.scanQrButton).performClick()
        }
    }

    private fun open() = Screen(Robolectric.buildActivity(DevicePairingActivity::class.java).setup().get())

    /** Pairs through the API as the screen does, then stores the token the server hands out. */
    private fun paired(): AdminServer.Device {
        // Scans the server's QR token with this device's info and asserts success. The server then
        // approves, and the approved device's token is saved against the server origin before the
        // device is returned.
        val api = AutoliveDeviceApi(app)
        val qr = JSONObject(server.pairingQr())
        val scan = api.pairing(server.origin, JSONObject().put("action", "scan").put("token", qr["token"]).put("device", api.deviceInfo()))
        assertTrue(scan.message, scan.isSuccessful())
        return server.approve().also { assertTrue(credentials.save(server.origin, it.token)) }
    }

    @Test
    fun pairsByQrAndAdminApprovalThenPullsConfig() {
        val screen = open()
        val name = screen.activity.findViewById<EditText>(R.id.deviceNameInput)
        // An empty name is refused on the field itself and shows an error there.
        name.setText("")
        screen.scan(server.pairingQr())
        assertEquals("Nhập tên thiết bị", name.error)

        name.setText("Camera sân 3")
        screen.scan(server.pairingQr())
        until { screen.status == "So sánh mã này với Admin rồi chờ duyệt…" }
        // The code is shown one character at a time separated by spaces; for example, "123"
        // appears as "1 2 3".
        assertEquals(server.confirmationCode().chunked(1).joinToString(" "), screen.text(R.id.confirmationCodeText).text)

        // The config the server hands out after approval; its revision, tournament, court and
        // destination appear in the config text checked below.
        server.config = JSONObject().put("enabled", true).put("config_revision", 12)
            .put("tournament", JSONObject().put("name", "Giải Mùa Xuân"))
            .put("court", JSONObject().put("label", "Sân 3"))
            .put("destination", JSONObject().put("label", "YouTube RallyBoard"))
        val device = server.approve()
        until { screen.status == "Đã đồng bộ cấu hình thiết bị" }
        // The approval status is replaced by the sync status before the wait ends, so it is looked
        // up in the recorded history.
        assertTrue(screen.statuses.toString(), "Thiết bị đã được Admin phê duyệt" in screen.statuses)
        assertEquals("ĐÃ DUYỆT", screen.text(R.id.confirmationCodeText).text.toString())
        assertEquals(
            "Trạng thái: Sẵn sàng\nPhiên bản cấu hình: 12\nGiải: Giải Mùa Xuân\nSân: Sân 3\nĐích phát: YouTube RallyBoard",
            screen.text(R.id.deviceConfigText).text.toString(),
        )
        // The typed name is what the server received, and the stored token is the one the server
        // issued.
        assertEquals("Camera sân 3", device.info.getString("name"))
        assertEquals(device.token, credentials.token())

        // A freshly opened settings screen reads the same stored pairing and shows it as approved.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals("✓ Thiết bị đã được JalreVel Admin phê duyệt", settings.findViewById<TextView>(R.id.deviceApprovalStatus).text.toString())
    }

    @Test
    fun refusedPairingsSayWhy() {
        val screen = open()
        // A QR whose origin was swapped for another host is refused as a malformed QR.
        screen.scan(JSONObject(server.pairingQr()).put("origin", "https://admin.rallyboard.example.net").toString())
        until { screen.status == "QR không đúng định dạng AutoLive RallyBoard" }

        screen.scan(server.pairingQr())
        until { screen.status == "So sánh mã này với Admin rồi chờ duyệt…" }
        server.reject()
        until { screen.status == "Admin đã từ chối thiết bị" }

        screen.scan(server.pairingQr())
        until { screen.status == "So sánh mã này với Admin rồi chờ duyệt…" }
        server.expire()
        until { screen.status == "QR đã hết hạn, hãy tạo QR mới" }
        // None of the refused, rejected or expired attempts leaves a pairing stored.
        assertFalse(credentials.isPaired())
    }

    @Test
    fun revokeAndUnpairClearThePairing() {
        // Opening the screen while paired syncs config at once. After the server revokes the
        // device, a manual refresh reports the revocation and clears the stored pairing.
        paired()
        val revoked = open()
        until { revoked.status == "Đã đồng bộ cấu hình thiết bị" }
        server.revoke()
        revoked.activity.findViewById<View>(R.id.refreshConfigButton).performClick()
        until { revoked.status == "Thiết bị đã bị thu hồi, cần ghép lại" }
        assertFalse(credentials.isPaired())

        paired()
        val unpaired = open()
        until { unpaired.status == "Đã đồng bộ cấu hình thiết bị" }
        unpaired.activity.findViewById<View>(R.id.unpairButton).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until { unpaired.status == "Đã xóa thông tin ghép thiết bị" }
        assertFalse(credentials.isPaired())
    }

    @Test
    fun serverWithoutFingerprintSupportPairsWithoutIt() {
        // With ANDROID_ID set, the device info carries the fingerprint field. A server flagged as
        // not supporting it still completes pairing, and the device it records has no such field.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5a1d0c0ffee12345")
        assertTrue(AutoliveDeviceApi(app).deviceInfo().has(AUTOLIVE_DEVICE_FINGERPRINT_FIELD))
        server.fingerprintUnsupported = true
        assertFalse(paired().info.has(AUTOLIVE_DEVICE_FINGERPRINT_FIELD))
    }

    @Test
    fun revokeAnsweredForAnOldPairingKeepsTheNewOne() {
        // The first pairing is revoked, and a control call made afterwards is answered as revoked,
        // carrying that pairing's credential epoch. After a new pairing, that epoch is no longer
        // current: clearing with it returns STALE_EPOCH and the new token is kept.
        server.revoke(paired())
        val late = AutoliveDeviceApi(app).control("config")
        assertEquals("AUTOLIVE_DEVICE_REVOKED", late.errorCode)
        val current = paired()
        assertFalse(credentials.isCredentialEpochCurrent(late.credentialEpoch))
        assertEquals(DeviceCredentialStore.CredentialClearResult.STALE_EPOCH, credentials.clearPairingIfCredentialEpochCurrent(late.credentialEpoch))
        assertEquals(current.token, credentials.token())
    }
}
