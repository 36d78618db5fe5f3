/*
 * Checks a remote JSON feed for a newer APK, downloads it through the system DownloadManager and
 * launches the package installer. Depending on the mode, the app either stays usable or is blocked
 * behind non-cancelable dialogs. Each main-thread call to check first resumes any download whose
 * id is persisted in SharedPreferences, then shows a cached update, and always ends by requesting
 * a background metadata fetch. That fetch reports back through mainHandler to
 * handleMetadataSuccess or handleMetadataFailure. Download completion arrives from a broadcast
 * receiver or a polling runnable, and both lead into handleDownloadSignal. All state lives in this
 * singleton and is mostly touched on the main thread, with a few flags guarded by synchronized on
 * the object.
 */
package com.jalrevel.rtmpcamera

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL

internal object AppUpdater {
  /**
   * SharedPreferences file holding at most one tracked download: its DownloadManager id plus
   * version code and name, written together in download and removed together in
   * clearPersistedDownload.
   */
  private const val PREFS_NAME = "jalrevel_app_updater"
  private const val KEY_DOWNLOAD_ID = "download_id"
  private const val KEY_DOWNLOAD_VERSION_CODE = "download_version_code"
  private const val KEY_DOWNLOAD_VERSION_NAME = "download_version_name"
  private const val UPDATE_URL =
    "https://release-feed.example/latest.json"

  /**
   * Delay between status reads in downloadPollTask while a mandatory download is pending, running
   * or paused.
   */
  private const val DOWNLOAD_POLL_INTERVAL_MS = 1_500L
  /**
   * Backoff bounds used by scheduleMetadataRetry, which doubles the base per attempt and caps the
   * result at the maximum.
   */
  private const val METADATA_RETRY_BASE_MS = 5_000L
  private const val METADATA_RETRY_MAX_MS = 60_000L

  /**
   * Parsed feed entry; data class equality over all four fields is what handleMetadataSuccess uses
   * to detect that the server now offers something different.
   */
  private data class AvailableUpdate(
    val apkUrl: String,
    val versionCode: Int,
    val versionName: String,
    val notes: String,
  )

  /**
   * Joins the stored preferences with the live DownloadManager status; restorePersistedDownload
   * never returns one with STATUS_FAILED because it clears those instead.
   */
  private data class PersistedDownload(
    val id: Long,
    val versionCode: Int,
    val versionName: String,
    val status: Int,
  )

  /**
   * Identifies the tracked dialog so repeated calls can skip recreating it and download-related
   * dialogs can be dropped when their download is discarded.
   */
  private enum class DialogStage {
    AVAILABLE,
    DOWNLOADING,
    INSTALL,
    FAILED,
  }

  /**
   * Every callback, retry and poll is posted here, which keeps dialog and state changes on the
   * main thread.
   */
  private val mainHandler = Handler(Looper.getMainLooper())
  private var downloadReceiver: BroadcastReceiver? = null
  /**
   * Id the single registered receiver filters on; null when no receiver is registered.
   */
  private var registeredDownloadId: Long? = null
  private var updateDialog: AlertDialog? = null
  /**
   * Held weakly so tracking does not keep a closed activity alive; compared by identity to spot a
   * dialog left on another activity.
   */
  private var updateDialogOwnerRef: WeakReference<Activity>? = null
  private var updateDialogStage: DialogStage? = null
  private var updateDialogMandatory: Boolean = false
  /**
   * Latest activity passed to check; background results only show dialogs on it while it is
   * neither finishing nor destroyed.
   */
  private var currentActivityRef: WeakReference<Activity> = WeakReference(null)
  private var currentStatus: ((String) -> Unit)? = null
  /**
   * Merged silence of every request folded into the in-flight fetch; a single non-silent caller
   * makes the result visible, and it resets to true after each result.
   */
  private var metadataRequestSilent = true
  /**
   * Sticky: once any caller asks for mandatory mode, nothing in this object sets it back to false.
   */
  private var mandatoryRequested = false
  /**
   * Exponent for the retry backoff; reset to zero on a successful fetch.
   */
  private var metadataRetryAttempt = 0
  /**
   * Download the poll task follows; setting it to null makes the next poll run return immediately.
   */
  private var polledDownloadId: Long? = null
  /**
   * Last metadata that required an update; cleared after download failures so the next check
   * fetches fresh data instead of reusing it.
   */
  private var knownUpdate: AvailableUpdate? = null

  /**
   * Allows one metadata fetch at a time; later requests join it instead of starting another.
   */
  @Volatile private var checkInProgress = false
  @Volatile private var downloadInProgress = false
  /**
   * Ids removed because the server moved to another version; late completion broadcasts for them
   * are ignored.
   */
  private val supersededDownloadIds = mutableSetOf<Long>()
  /**
   * Makes completion handling run once per id even when both the receiver and the poll task report
   * it.
   */
  private var completionHandledDownloadId: Long? = null
  /**
   * Lets the installer open automatically only once per id; the install dialog button can still
   * reopen it.
   */
  private var installerOpenedDownloadId: Long? = null

  /**
   * Entry point, callable from any thread: resumes a persisted download, shows a cached update, or
   * falls through, and in every case requests metadata revalidation.
   */
  fun check(
    activity: Activity,
    silent: Boolean,
    mandatory: Boolean = false,
    status: (String) -> Unit,
  ) {
    // Calls from other threads are reposted because dialogs and most fields are only touched on
    // the main thread.
    if (Looper.myLooper() != Looper.getMainLooper()) {
      mainHandler.post { check(activity, silent, mandatory, status) }
      return
    }

    rememberUiTarget(activity, status)
    if (mandatory) mandatoryRequested = true
    val currentMandatory = mandatoryRequested
    // A dialog owned by another or dead activity is dropped so the show methods below can recreate
    // it on this activity.
    migrateDialogTo(activity)
    // Any pending retry is cancelled because this call starts its own revalidation.
    mainHandler.removeCallbacks(metadataRetryTask)

    var persisted = restorePersistedDownload(activity.applicationContext)
    // A stored download that isRequired no longer reports as needed against this build's version
    // code is forgotten, for example after it was installed.
    if (
      persisted != null &&
      !isAppUpdateRequired(persisted.versionCode, BuildConfig.VERSION_CODE)
    ) {
      clearPersistedDownload(
        activity.applicationContext,
        expectedId = persisted.id,
      )
      // Only download-related dialogs are closed here; an AVAILABLE or FAILED dialog stays.
      if (
        updateDialogStage == DialogStage.DOWNLOADING ||
        updateDialogStage == DialogStage.INSTALL
      ) {
        dismissUpdateDialog()
      }
      persisted = null
    }
    if (persisted != null) {
      // Statuses outside these branches fall through to the cached-update path.
      when (persisted.status) {
        DownloadManager.STATUS_PENDING,
        DownloadManager.STATUS_RUNNING,
        DownloadManager.STATUS_PAUSED -> {
          downloadInProgress = true
          ensureDownloadReceiver(activity.applicationContext, persisted.id)
          if (currentMandatory) {
            showMandatoryDownloadingDialog(activity, persisted.versionName)
            startMandatoryDownloadPolling(persisted.id, immediate = true)
          } else if (!silent) {
            deliverStatus("Bản cập nhật ${persisted.versionName} đang được tải…")
          }
          // Revalidation still runs while a download is active so handleMetadataSuccess can
          // discard it if the server's target version changed.
          requestMetadataRevalidation(silent)
          return
        }

        DownloadManager.STATUS_SUCCESSFUL -> {
          downloadInProgress = false
          stopMandatoryDownloadPolling(persisted.id)
          unregisterDownloadReceiver(activity.applicationContext, persisted.id)
          val downloadManager = activity.applicationContext
            .getSystemService(DownloadManager::class.java)
          if (currentMandatory) {
            showMandatoryInstallDialog(activity, downloadManager, persisted)
          } else {
            openDownloadedApk(
              activity.applicationContext,
              downloadManager,
              persisted.id,
              mandatory = false,
            )
          }
          requestMetadataRevalidation(silent)
          return
        }
      }
    }

    // The cached update is shown at once; the revalidation below may replace or dismiss it.
    val cachedUpdate = knownUpdate
    if (
      cachedUpdate != null &&
      isAppUpdateRequired(cachedUpdate.versionCode, BuildConfig.VERSION_CODE)
    ) {
      if (currentMandatory) {
        showMandatoryAvailableDialog(activity, cachedUpdate)
      } else {
        showOptionalAvailableDialog(activity, cachedUpdate)
      }
      requestMetadataRevalidation(silent)
      return
    }

    requestMetadataRevalidation(silent)
  }

  /**
   * Coalesces requests: if a silent fetch is running and a non-silent call arrives,
   * metadataRequestSilent becomes true && false = false, so that fetch's result is reported to the
   * user.
   */
  private fun requestMetadataRevalidation(silent: Boolean) {
    synchronized(this) {
      if (checkInProgress) {
        metadataRequestSilent = metadataRequestSilent && silent
        if (!silent) deliverStatus("Đang kiểm tra phiên bản…")
        return
      }
      checkInProgress = true
      metadataRequestSilent = silent
    }
    if (!silent) deliverStatus("Đang kiểm tra phiên bản mới…")
    fetchUpdateMetadata()
  }

  /**
   * Runs on a plain thread; any exception, including a missing apkUrl, versionCode or versionName
   * key, yields null and ends in handleMetadataFailure, while notes falls back to a default.
   */
  private fun fetchUpdateMetadata() {
    Thread {
      val metadata = try {
        val connection = (URL(UPDATE_URL).openConnection() as HttpURLConnection)
        try {
          connection.connectTimeout = 10_000
          connection.readTimeout = 10_000
          connection.setRequestProperty("Cache-Control", "no-cache")
          val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
          AvailableUpdate(
            apkUrl = json.getString("apkUrl"),
            versionCode = json.getInt("versionCode"),
            versionName = json.getString("versionName"),
            notes = json.optString("notes", "Có phiên bản mới."),
          )
        } finally {
          connection.disconnect()
        }
      } catch (_: Exception) {
        null
      }

      // Results go back to the main thread because both handlers touch dialogs and shared fields.
      mainHandler.post {
        if (metadata != null) handleMetadataSuccess(metadata) else handleMetadataFailure()
      }
    }.start()
  }

  private fun handleMetadataSuccess(update: AvailableUpdate) {
    checkInProgress = false
    metadataRetryAttempt = 0
    mainHandler.removeCallbacks(metadataRetryTask)
    // Silence is read and reset before anything else so the next request starts from silent.
    val silent = metadataRequestSilent
    metadataRequestSilent = true

    // Reads the private property set by rememberUiTarget; it is null if check has never run, and
    // then persisted downloads are not consulted.
    val applicationContext = applicationContext
    var restoredDownload = applicationContext?.let(::restorePersistedDownload)
    // When the server's version is not required, any stored download is discarded, the cache is
    // cleared and any tracked dialog is closed.
    if (!isAppUpdateRequired(update.versionCode, BuildConfig.VERSION_CODE)) {
      if (applicationContext != null && restoredDownload != null) {
        discardSupersededDownload(applicationContext, restoredDownload)
      }
      knownUpdate = null
      dismissUpdateDialog()
      if (!silent) deliverStatus("Bạn đang dùng bản mới nhất (${BuildConfig.VERSION_NAME})")
      return
    }

    // A download for another version than the server's current target is discarded.
    if (
      applicationContext != null &&
      restoredDownload != null &&
      restoredDownload.versionCode != update.versionCode
    ) {
      discardSupersededDownload(applicationContext, restoredDownload)
      restoredDownload = null
    }
    // Only an AVAILABLE dialog for a different update is replaced; downloading and install dialogs
    // are left as they are.
    val previousUpdate = knownUpdate
    knownUpdate = update
    if (
      previousUpdate != null &&
      previousUpdate != update &&
      updateDialogStage == DialogStage.AVAILABLE
    ) {
      dismissUpdateDialog()
    }
    deliverStatus("Có bản mới: ${update.versionName}")

    // Without a usable activity, the metadata stays in knownUpdate for the next check to show.
    val activity = currentUsableActivity() ?: return
    if (restoredDownload != null) {
      when (restoredDownload.status) {
        DownloadManager.STATUS_PENDING,
        DownloadManager.STATUS_RUNNING,
        DownloadManager.STATUS_PAUSED -> {
          downloadInProgress = true
          ensureDownloadReceiver(activity.applicationContext, restoredDownload.id)
          // In optional mode, a running download only keeps its receiver; no dialog is shown.
          if (mandatoryRequested) {
            showMandatoryDownloadingDialog(activity, restoredDownload.versionName)
            startMandatoryDownloadPolling(restoredDownload.id, immediate = true)
          }
          return
        }

        DownloadManager.STATUS_SUCCESSFUL -> {
          downloadInProgress = false
          stopMandatoryDownloadPolling(restoredDownload.id)
          unregisterDownloadReceiver(activity.applicationContext, restoredDownload.id)
          // In optional mode, a finished download is not opened from here; check or the completion
          // signal handles that.
          if (mandatoryRequested) {
            val downloadManager = activity.applicationContext
              .getSystemService(DownloadManager::class.java)
            showMandatoryInstallDialog(activity, downloadManager, restoredDownload)
          }
          return
        }
      }
    }

    if (mandatoryRequested) {
      showMandatoryAvailableDialog(activity, update)
    } else {
      showOptionalAvailableDialog(activity, update)
    }
  }

  /**
   * The id is marked superseded before removal so a completion broadcast racing the remove is
   * ignored. Removal errors are swallowed, and the once-only markers are reset so a later download
   * can complete normally.
   */
  private fun discardSupersededDownload(
    context: Context,
    download: PersistedDownload,
  ) {
    supersededDownloadIds += download.id
    try {
      context.getSystemService(DownloadManager::class.java).remove(download.id)
    } catch (_: Throwable) {
    }
    clearPersistedDownload(context, expectedId = download.id)
    completionHandledDownloadId = null
    installerOpenedDownloadId = null
    if (
      updateDialogStage == DialogStage.DOWNLOADING ||
      updateDialogStage == DialogStage.INSTALL
    ) {
      dismissUpdateDialog()
    }
  }

  /**
   * Retries are scheduled only in mandatory mode; an optional check simply stops after a failure.
   */
  private fun handleMetadataFailure() {
    checkInProgress = false
    val silent = metadataRequestSilent
    metadataRequestSilent = true
    if (!silent) deliverStatus("Chưa kết nối được máy chủ cập nhật")
    if (mandatoryRequested) scheduleMetadataRetry()
  }

  /**
   * Reruns check silently in mandatory mode; if no activity is usable it reschedules itself, which
   * also advances the backoff.
   */
  private val metadataRetryTask = Runnable {
    if (!mandatoryRequested) return@Runnable
    val activity = currentUsableActivity()
    if (activity == null) {
      scheduleMetadataRetry()
      return@Runnable
    }
    check(activity, silent = true, mandatory = true, status = currentStatus ?: {})
  }

  /**
   * Skips while a fetch is running, since that fetch's outcome schedules any retry. Delay is 5000
   * << min(attempt, 4): attempts 0 to 3 give 5, 10, 20 and 40 seconds, and attempt 4 gives 80
   * seconds capped to 60, as does every later attempt.
   */
  private fun scheduleMetadataRetry() {
    if (!mandatoryRequested || checkInProgress) return
    mainHandler.removeCallbacks(metadataRetryTask)
    val delay = METADATA_RETRY_BASE_MS *
      (1L shl metadataRetryAttempt.coerceAtMost(4))
    val boundedDelay = delay.coerceAtMost(METADATA_RETRY_MAX_MS)
    metadataRetryAttempt += 1
    mainHandler.postDelayed(metadataRetryTask, boundedDelay)
  }

  /**
   * Recreated on every call without an isCurrentDialog check; the negative button only dismisses.
   */
  private fun showOptionalAvailableDialog(activity: Activity, update: AvailableUpdate) {
    val dialog = AlertDialog.Builder(activity)
      .setTitle("Cập nhật Jalrevel Autolive")
      .setMessage("Phiên bản ${update.versionName}\n\n${update.notes}")
      .setNegativeButton("Để sau", null)
      .setPositiveButton("Tải và cập nhật") { _, _ ->
        download(activity, update, mandatory = false)
      }
      .create()
    showTrackedDialog(activity, dialog, DialogStage.AVAILABLE, mandatory = false)
  }

  /**
   * The button listener is attached after show because the button only exists then, and setting it
   * directly on the button keeps the dialog open when it is clicked.
   */
  private fun showMandatoryAvailableDialog(activity: Activity, update: AvailableUpdate) {
    if (isCurrentDialog(activity, DialogStage.AVAILABLE, mandatory = true)) return
    val dialog = AlertDialog.Builder(activity)
      .setTitle("Cần cập nhật Jalrevel Autolive")
      .setMessage("Cần cài phiên bản ${update.versionName} để tiếp tục.\n\n${update.notes}")
      .setPositiveButton("Tải bản mới", null)
      .create()
    showTrackedDialog(activity, dialog, DialogStage.AVAILABLE, mandatory = true)
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
      download(activity, update, mandatory = true)
    }
  }

  /**
   * Has no buttons and cannot be canceled, so it stays up until another tracked dialog replaces it
   * or it is dismissed.
   */
  private fun showMandatoryDownloadingDialog(activity: Activity, versionName: String) {
    if (!isUsable(activity)) return
    if (isCurrentDialog(activity, DialogStage.DOWNLOADING, mandatory = true)) return
    val dialog = AlertDialog.Builder(activity)
      .setTitle("Đang tải bản cập nhật")
      .setMessage(
        "Jalrevel Autolive $versionName đang được tải. Ứng dụng sẽ mở trình cài đặt ngay khi hoàn tất.",
      )
      .create()
    showTrackedDialog(activity, dialog, DialogStage.DOWNLOADING, mandatory = true)
  }

  /**
   * The button reopens the installer for the same id as often as needed, while the dialog itself
   * stays up.
   */
  private fun showMandatoryInstallDialog(
    activity: Activity,
    downloadManager: DownloadManager,
    download: PersistedDownload,
  ) {
    if (!isUsable(activity)) return
    if (isCurrentDialog(activity, DialogStage.INSTALL, mandatory = true)) return
    val dialog = AlertDialog.Builder(activity)
      .setTitle("Cài bản cập nhật ${download.versionName}")
      .setMessage("Bản mới đã tải xong. Hãy xác nhận Cập nhật ở màn hình cài đặt Android để tiếp tục.")
      .setPositiveButton("Mở trình cài đặt", null)
      .create()
    showTrackedDialog(activity, dialog, DialogStage.INSTALL, mandatory = true)
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
      openDownloadedApk(
        activity.applicationContext,
        downloadManager,
        download.id,
        mandatory = true,
      )
    }
  }

  /**
   * Retry closes this dialog and runs a non-silent mandatory check, which resumes a stored
   * download or fetches metadata again.
   */
  private fun showMandatoryFailureDialog(activity: Activity) {
    if (!isUsable(activity)) return
    if (isCurrentDialog(activity, DialogStage.FAILED, mandatory = true)) return
    val dialog = AlertDialog.Builder(activity)
      .setTitle("Chưa tải được bản cập nhật")
      .setMessage("Vui lòng kiểm tra kết nối mạng rồi thử lại để tiếp tục dùng ứng dụng.")
      .setPositiveButton("Thử lại", null)
      .create()
    showTrackedDialog(activity, dialog, DialogStage.FAILED, mandatory = true)
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
      dismissUpdateDialog()
      check(activity, silent = false, mandatory = true, status = currentStatus ?: {})
    }
  }

  /**
   * Keeps at most one tracked dialog. The dismiss listener clears tracking only while this dialog
   * is still the tracked one, because dismissUpdateDialog clears tracking before dismissing, so an
   * old dialog's listener cannot wipe a newer dialog's tracking.
   */
  private fun showTrackedDialog(
    activity: Activity,
    dialog: AlertDialog,
    stage: DialogStage,
    mandatory: Boolean,
  ) {
    dismissUpdateDialog()
    updateDialog = dialog
    updateDialogOwnerRef = WeakReference(activity)
    updateDialogStage = stage
    updateDialogMandatory = mandatory
    dialog.setCancelable(!mandatory)
    dialog.setCanceledOnTouchOutside(!mandatory)
    dialog.setOnDismissListener {
      if (updateDialog === dialog) clearDialogTracking()
    }
    dialog.show()
  }

  /**
   * True only when the same activity already shows a dialog of this stage and mode, letting
   * callers skip a duplicate.
   */
  private fun isCurrentDialog(
    activity: Activity,
    stage: DialogStage,
    mandatory: Boolean,
  ): Boolean {
    val dialog = updateDialog ?: return false
    return dialog.isShowing &&
      updateDialogOwnerRef?.get() === activity &&
      updateDialogStage == stage &&
      updateDialogMandatory == mandatory
  }

  /**
   * Keeps the dialog only if it is still showing on this same usable activity.
   */
  private fun migrateDialogTo(activity: Activity) {
    val dialog = updateDialog ?: return
    val owner = updateDialogOwnerRef?.get()
    if (!dialog.isShowing || owner == null || !isUsable(owner) || owner !== activity) {
      dismissUpdateDialog()
    }
  }

  /**
   * Tracking is cleared before dismissing; errors from a dialog whose window is already gone are
   * ignored.
   */
  private fun dismissUpdateDialog() {
    val dialog = updateDialog
    clearDialogTracking()
    try {
      dialog?.dismiss()
    } catch (_: Throwable) {
    }
  }

  private fun clearDialogTracking() {
    updateDialog = null
    updateDialogOwnerRef = null
    updateDialogStage = null
    updateDialogMandatory = false
  }

  /**
   * First tries to reuse a stored download of the same version; otherwise it claims
   * downloadInProgress, enqueues a new request, persists its id and starts the receiver and, in
   * mandatory mode, polling.
   */
  private fun download(activity: Activity, update: AvailableUpdate, mandatory: Boolean) {
    val applicationContext = activity.applicationContext
    val downloadManager: DownloadManager =
      applicationContext.getSystemService(DownloadManager::class.java)
    // Mandatory UI applies if this call or any earlier call asked for mandatory mode.
    val useMandatoryUi = mandatoryRequested || mandatory

    // Reuse a download of the same version that is still running or already finished.
    val persisted = restorePersistedDownload(applicationContext)
    if (persisted != null && persisted.versionCode == update.versionCode) {
      when (persisted.status) {
        DownloadManager.STATUS_PENDING,
        DownloadManager.STATUS_RUNNING,
        DownloadManager.STATUS_PAUSED -> {
          downloadInProgress = true
          ensureDownloadReceiver(applicationContext, persisted.id)
          deliverStatus("Bản cập nhật ${update.versionName} đang được tải…")
          if (useMandatoryUi) {
            showMandatoryDownloadingDialog(activity, update.versionName)
            startMandatoryDownloadPolling(persisted.id, immediate = true)
          }
          return
        }

        DownloadManager.STATUS_SUCCESSFUL -> {
          downloadInProgress = false
          if (useMandatoryUi) {
            showMandatoryInstallDialog(activity, downloadManager, persisted)
          } else {
            openDownloadedApk(
              applicationContext,
              downloadManager,
              persisted.id,
              mandatory = false,
            )
          }
          return
        }
      }
    }

    // Claims the single download slot; a second tap while one is running only reports progress.
    synchronized(this) {
      if (downloadInProgress) {
        deliverStatus("Bản cập nhật đang được tải…")
        if (useMandatoryUi) showMandatoryDownloadingDialog(activity, update.versionName)
        return
      }
      downloadInProgress = true
    }

    // Saved under the app's own external downloads directory, with the version name in the file
    // name.
    val request = DownloadManager.Request(Uri.parse(update.apkUrl))
      .setTitle("Jalrevel Autolive ${update.versionName}")
      .setDescription("Đang tải bản cập nhật…")
      .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
      .setMimeType("application/vnd.android.package-archive")
      .setDestinationInExternalFilesDir(
        activity,
        Environment.DIRECTORY_DOWNLOADS,
        "Jalrevel-Autolive-v${update.versionName}.apk",
      )

    // If enqueue fails, the slot is released and the cache is dropped so the next check fetches
    // fresh metadata.
    val downloadId = try {
      downloadManager.enqueue(request)
    } catch (_: Exception) {
      downloadInProgress = false
      knownUpdate = null
      deliverStatus("Không thể bắt đầu tải bản cập nhật")
      if (useMandatoryUi) showMandatoryFailureDialog(activity)
      return
    }

    // Once-only markers are reset because they belong to the previous download id.
    completionHandledDownloadId = null
    installerOpenedDownloadId = null
    // commit writes synchronously, so restorePersistedDownload sees the new id as soon as this
    // returns.
    applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
      .edit()
      .putLong(KEY_DOWNLOAD_ID, downloadId)
      .putInt(KEY_DOWNLOAD_VERSION_CODE, update.versionCode)
      .putString(KEY_DOWNLOAD_VERSION_NAME, update.versionName)
      .commit()
    deliverStatus("Đang tải bản cập nhật ${update.versionName}…")

    ensureDownloadReceiver(applicationContext, downloadId)
    if (useMandatoryUi) {
      showMandatoryDownloadingDialog(activity, update.versionName)
      startMandatoryDownloadPolling(downloadId, immediate = true)
    }
  }

  /**
   * A stored id of -1 means nothing is tracked. A missing row, a failed query or STATUS_FAILED
   * clears the record and returns null; a missing version code reads as -1.
   */
  private fun restorePersistedDownload(context: Context): PersistedDownload? {
    val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    val downloadId = preferences.getLong(KEY_DOWNLOAD_ID, -1L)
    if (downloadId < 0L) return null
    val downloadManager = context.getSystemService(DownloadManager::class.java)
    val status = try {
      downloadManager.query(DownloadManager.Query().setFilterById(downloadId))
        ?.use { cursor ->
          if (cursor.moveToFirst()) {
            cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
          } else {
            null
          }
        }
    } catch (_: Exception) {
      null
    }

    if (status == null || status == DownloadManager.STATUS_FAILED) {
      clearPersistedDownload(context, expectedId = downloadId)
      return null
    }

    return PersistedDownload(
      id = downloadId,
      versionCode = preferences.getInt(KEY_DOWNLOAD_VERSION_CODE, -1),
      versionName = preferences.getString(KEY_DOWNLOAD_VERSION_NAME, null).orEmpty(),
      status = status,
    )
  }

  /**
   * Keeps one receiver, replacing it when the id changes. The receiver ignores broadcasts for
   * other ids and posts matching ones to the main thread.
   */
  private fun ensureDownloadReceiver(context: Context, downloadId: Long) {
    val applicationContext = context.applicationContext
    synchronized(this) {
      if (registeredDownloadId == downloadId && downloadReceiver != null) return

      downloadReceiver?.let { obsolete ->
        try {
          applicationContext.unregisterReceiver(obsolete)
        } catch (_: Throwable) {
        }
      }
      downloadReceiver = null
      registeredDownloadId = null

      val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
          val completedId = intent.getLongExtra(
            DownloadManager.EXTRA_DOWNLOAD_ID,
            -1L,
          )
          if (completedId != downloadId) return
          mainHandler.post {
            handleDownloadSignal(downloadId)
          }
        }
      }

      try {
        // From API 33, runtime registration takes an explicit exported flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          applicationContext.registerReceiver(
            receiver,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            Context.RECEIVER_EXPORTED,
          )
        } else {
          @Suppress("UnspecifiedRegisterReceiverFlag")
          applicationContext.registerReceiver(
            receiver,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
          )
        }
        // Fields are set only after registration succeeds, so a failed registration is retried by
        // a later call for the same id.
        downloadReceiver = receiver
        registeredDownloadId = downloadId
      } catch (_: Exception) {
        // Polling and later checks still pick up a completed download.
      }
    }
  }

  /**
   * Acts only when the receiver belongs to this id, so clearing an older download cannot remove a
   * newer download's receiver.
   */
  private fun unregisterDownloadReceiver(context: Context, expectedId: Long) {
    synchronized(this) {
      if (registeredDownloadId != expectedId) return
      downloadReceiver?.let {
        try {
          context.applicationContext.unregisterReceiver(it)
        } catch (_: Throwable) {
        }
      }
      downloadReceiver = null
      registeredDownloadId = null
    }
  }

  /**
   * Queued runs are removed first so only one poll chain exists.
   */
  private fun startMandatoryDownloadPolling(downloadId: Long, immediate: Boolean) {
    polledDownloadId = downloadId
    mainHandler.removeCallbacks(downloadPollTask)
    mainHandler.postDelayed(
      downloadPollTask,
      if (immediate) 0L else DOWNLOAD_POLL_INTERVAL_MS,
    )
  }

  /**
   * With an id given, polling stops only if it follows that id; with null it always stops.
   */
  private fun stopMandatoryDownloadPolling(expectedId: Long? = null) {
    if (expectedId != null && polledDownloadId != expectedId) return
    polledDownloadId = null
    mainHandler.removeCallbacks(downloadPollTask)
  }

  /**
   * Each pass rereads the stored record. If the record is gone or holds another id, the download
   * is treated as failed; an active status reschedules this task and success hands off to
   * handleDownloadSignal.
   */
  private val downloadPollTask: Runnable = Runnable {
    val downloadId = polledDownloadId ?: return@Runnable
    val applicationContext = applicationContext ?: return@Runnable
    val persisted = restorePersistedDownload(applicationContext)
    if (persisted == null || persisted.id != downloadId) {
      stopMandatoryDownloadPolling(downloadId)
      downloadInProgress = false
      knownUpdate = null
      deliverStatus("Tải bản cập nhật thất bại")
      currentUsableActivity()?.let(::showMandatoryFailureDialog)
      return@Runnable
    }
    when (persisted.status) {
      DownloadManager.STATUS_PENDING,
      DownloadManager.STATUS_RUNNING,
      DownloadManager.STATUS_PAUSED ->
        mainHandler.postDelayed(downloadPollTask, DOWNLOAD_POLL_INTERVAL_MS)
      DownloadManager.STATUS_SUCCESSFUL -> handleDownloadSignal(downloadId)
    }
  }

  /**
   * Internal, so callers outside this object can also deliver a completion. Superseded ids are
   * ignored; a stored download that is still active makes mandatory mode resume polling after one
   * interval.
   */
  internal fun handleDownloadSignal(downloadId: Long) {
    if (downloadId in supersededDownloadIds) return
    val applicationContext = applicationContext ?: return
    val persisted = restorePersistedDownload(applicationContext)
    if (
      persisted != null &&
      persisted.id == downloadId &&
      persisted.status in setOf(
        DownloadManager.STATUS_PENDING,
        DownloadManager.STATUS_RUNNING,
        DownloadManager.STATUS_PAUSED,
      )
    ) {
      // The persisted download is still running, so the signal is not final yet.
      if (mandatoryRequested) startMandatoryDownloadPolling(downloadId, immediate = false)
      return
    }

    // Past this point the signal is final, so the receiver, polling and download slot are all
    // released.
    unregisterDownloadReceiver(applicationContext, downloadId)
    stopMandatoryDownloadPolling(downloadId)
    downloadInProgress = false
    // A missing, replaced or unsuccessful download counts as failed, and its record and cache are
    // cleared.
    if (
      persisted == null ||
      persisted.id != downloadId ||
      persisted.status != DownloadManager.STATUS_SUCCESSFUL
    ) {
      clearPersistedDownload(applicationContext, expectedId = downloadId)
      knownUpdate = null
      deliverStatus("Tải bản cập nhật thất bại")
      if (mandatoryRequested) {
        currentUsableActivity()?.let(::showMandatoryFailureDialog)
      }
      return
    }
    // Completion is recorded before the activity lookup. With no usable activity nothing opens
    // now, and a later check finds the successful stored download and takes over.
    if (completionHandledDownloadId == downloadId) return
    completionHandledDownloadId = downloadId
    val activity = currentUsableActivity() ?: return
    val downloadManager = applicationContext.getSystemService(DownloadManager::class.java)
    if (mandatoryRequested) {
      showMandatoryInstallDialog(activity, downloadManager, persisted)
      // Automatic APK launch happens once per download; the dialog button
      // still lets the user open the installer again.
      if (installerOpenedDownloadId != downloadId) {
        openDownloadedApk(
          applicationContext,
          downloadManager,
          downloadId,
          mandatory = true,
        )
      }
    } else {
      openDownloadedApk(applicationContext, downloadManager, downloadId, mandatory = false)
    }
  }

  /**
   * A download without a local URI counts as failed: it is removed, its record and markers are
   * cleared, and mandatory mode replaces the tracked dialog with the failure dialog.
   */
  private fun openDownloadedApk(
    context: Context,
    downloadManager: DownloadManager,
    downloadId: Long,
    mandatory: Boolean,
  ) {
    val uri = try {
      downloadManager.getUriForDownloadedFile(downloadId)
    } catch (_: Throwable) {
      null
    }
    if (uri == null) {
      try {
        downloadManager.remove(downloadId)
      } catch (_: Throwable) {
      }
      clearPersistedDownload(context, expectedId = downloadId)
      completionHandledDownloadId = null
      installerOpenedDownloadId = null
      knownUpdate = null
      deliverStatus("Tải bản cập nhật thất bại")
      if (mandatory || mandatoryRequested) {
        dismissUpdateDialog()
        currentUsableActivity()?.let(::showMandatoryFailureDialog)
      }
      return
    }

    deliverStatus("Đã tải xong, hãy xác nhận Cập nhật")
    // FLAG_ACTIVITY_NEW_TASK is needed because the context is the application context, and the
    // read grant lets the installer open the download's content URI.
    val launch = runCatching {
      val launchIntent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, "application/vnd.android.package-archive")
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
      }
      context.startActivity(launchIntent)
    }
    // Only a successful launch is recorded, so the next completion signal for this id may try
    // again after a failed launch.
    if (launch.isSuccess) installerOpenedDownloadId = downloadId
    if (launch.isFailure) {
      deliverStatus("Đã tải APK nhưng chưa mở được trình cài đặt")
    }
  }

  /**
   * The preference record is removed only if it still holds this id, so a newer download's record
   * survives. The receiver and polling are id-guarded as well, but downloadInProgress is reset
   * either way.
   */
  private fun clearPersistedDownload(context: Context, expectedId: Long) {
    val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    if (preferences.getLong(KEY_DOWNLOAD_ID, -1L) == expectedId) {
      preferences.edit()
        .remove(KEY_DOWNLOAD_ID)
        .remove(KEY_DOWNLOAD_VERSION_CODE)
        .remove(KEY_DOWNLOAD_VERSION_NAME)
        .commit()
    }
    unregisterDownloadReceiver(context, expectedId)
    stopMandatoryDownloadPolling(expectedId)
    downloadInProgress = false
  }

  /**
   * Stores the application context, so later callbacks do not depend on this activity staying
   * alive.
   */
  private fun rememberUiTarget(activity: Activity, status: (String) -> Unit) {
    applicationContext = activity.applicationContext
    currentActivityRef = WeakReference(activity)
    currentStatus = status
  }

  private fun currentUsableActivity(): Activity? =
    currentActivityRef.get()?.takeIf(::isUsable)

  /**
   * Messages are dropped, not queued, while no usable activity exists.
   */
  private fun deliverStatus(message: String) {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      mainHandler.post { deliverStatus(message) }
      return
    }
    currentUsableActivity() ?: return
    currentStatus?.invoke(message)
  }

  private fun isUsable(activity: Activity): Boolean =
    !activity.isFinishing && !activity.isDestroyed

  /**
   * Set by rememberUiTarget; the methods above copy it into locals of the same name before using
   * it.
   */
  private var applicationContext: Context? = null
}
