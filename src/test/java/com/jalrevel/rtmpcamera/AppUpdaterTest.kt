/*
 * Robolectric tests drive the settings screen's update button against a ReleaseFeedServer started
 * for each test and closed by `use`. When the feed offers a newer release, a dialog shows the
 * release notes. Confirming it enqueues one DownloadManager download of the feed's apk URL, and
 * finishing that download through DownloadService starts the package installer on the downloaded
 * file. With the same release, or with no feed listening, only the status text answers.
 * `checkUpdate` bridges the feed's background answer and the main looper by polling both.
 */
package com.jalrevel.rtmpcamera

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.jalrevel.rtmpcamera.stubs.DownloadService
import com.jalrevel.rtmpcamera.stubs.ReleaseFeedServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class AppUpdaterTest {
    @Before
    fun freshProcess() {
        // AppUpdater lives once per process, but Robolectric keeps it across tests: a check whose
        // answer was dropped with an earlier test's main looper would stay "in progress".
        AppUpdater::class.java.getDeclaredField("checkInProgress").apply { isAccessible = true }.setBoolean(null, false)
    }

    /**
     * Starts a feed serving one release with fixed notes; `apk` defaults to no bytes for tests
     * that only compare versions.
     */
    private fun feed(versionCode: Int, versionName: String, apk: ByteArray = ByteArray(0)) =
        ReleaseFeedServer(versionCode, versionName, "Sửa lỗi", apk).start()

    private fun settings(): SettingsActivity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    /** Presses the update button and waits for the feed's answer. */
    private fun SettingsActivity.checkUpdate(): String {
        // The click starts the check; the loop below sleeps so the feed thread can answer, then
        // idles the main looper so the posted result reaches the status view, and stops once the
        // status leaves its in-progress prefix.
        findViewById<View>(R.id.updateButton).performClick()
        val status = findViewById<TextView>(R.id.updateStatusText)
        // A 15 s deadline keeps a hung check from looping forever; the text shown then is returned
        // and the assertion fails instead.
        val deadline = System.currentTimeMillis() + 15_000
        while (status.text.startsWith("Đang kiểm tra") && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return status.text.toString()
    }

    @Test
    fun newerReleaseIsDownloadedAndOpensTheInstaller() {
        val apk = "apk 2.0.26".toByteArray()
        feed(20026, "2.0.26", apk).use { feed ->
            val settings = settings()
            assertEquals("Có bản mới: 2.0.26", settings.checkUpdate())
            val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            assertEquals("Phiên bản 2.0.26\n\nSửa lỗi", shadowOf(dialog).message)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // Idles so the work posted by the positive button runs before the DownloadManager is
            // queried.
            shadowOf(Looper.getMainLooper()).idle()

            val downloads = settings.getSystemService(DownloadManager::class.java)
            // An unfiltered query must find exactly one download, whose URI is the feed's apk URL;
            // its id is kept to finish the download below.
            val id = downloads.query(DownloadManager.Query()).use {
                assertEquals(1, it.count)
                it.moveToFirst()
                assertEquals(feed.apkUrl, it.getString(it.getColumnIndexOrThrow(DownloadManager.COLUMN_URI)))
                it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_ID))
            }
            // The finished file must hold exactly the bytes the feed served; the idle that follows
            // delivers the completion, which opens the installer.
            assertArrayEquals(apk, DownloadService.finish(settings, id).readBytes())
            shadowOf(Looper.getMainLooper()).idle()

            val installer = shadowOf(settings.application).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, installer.action)
            assertEquals("application/vnd.android.package-archive", installer.type)
            // The installer gets the URI that DownloadManager reports for the finished download,
            // not the feed URL.
            assertEquals(downloads.getUriForDownloadedFile(id), installer.data)
            assertEquals("Đã tải xong, hãy xác nhận Cập nhật", settings.findViewById<TextView>(R.id.updateStatusText).text)
        }
    }

    @Test
    fun sameReleaseOrNoFeedIsSaidPlainly() {
        feed(20025, "2.0.25").use {
            assertEquals("Bạn đang dùng bản mới nhất (2.0.25)", settings().checkUpdate())
        }
        // The feed above is already closed, so a fresh settings screen reaches no server and shows
        // the unreachable text.
        assertEquals("Chưa kết nối được máy chủ cập nhật", settings().checkUpdate())
    }
}
