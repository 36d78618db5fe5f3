/*
 * Keeps offline recording sessions as folders under an offline directory, each with a session.json
 * metadata file. The offline directory sits in the app's external movies storage, or in internal
 * files storage when that is unavailable. Sessions are created first. Later changes reload the
 * stored metadata, modify it and rewrite it, so callers should keep using the session object each
 * call returns. Listing, pruning and deletion all work by reading back these folders.
 */
package com.jalrevel.rtmpcamera

import android.content.Context
import android.os.Environment
import android.os.StatFs
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

class OfflineRecordingStore(private val context: Context) {
    /**
     * Recomputed on each access. The folder only exists once freeBytes or createSession has
     * created it.
     */
    private val root: File
        get() {
            val base = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES) ?: context.filesDir
            return File(base, "offline")
        }

    /**
     * Any failure reports 0 bytes, such as StatFs rejecting the path. pruneOldRecordings then
     * treats space as still needed.
     */
    fun freeBytes(): Long = runCatching {
        root.mkdirs()
        StatFs(root.absolutePath).availableBytes
    }.getOrDefault(0L)

    fun createSession(assignment: OfflineAssignment, width: Int, height: Int, nowMs: Long = System.currentTimeMillis()): OfflineRecordingSession {
        // The id is the start time to the second in the device time zone. A second session started
        // in the same second gets a -1 suffix, then -2, and so on.
        val id = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date(nowMs))
        var directory = File(root, id)
        var suffix = 1
        while (directory.exists()) {
            directory = File(root, "$id-${suffix++}")
        }
        // check throws IllegalStateException, so a session is never returned without its folder.
        check(directory.mkdirs()) { "Không tạo được thư mục ghi hình" }
        return OfflineRecordingSession(directory.name, directory, nowMs, assignment, width, height, emptyList()).also(::save)
    }

    fun createImportedSession(
        segments: List<OfflineSegment>,
        width: Int,
        height: Int,
        nowMs: Long = System.currentTimeMillis()
    ): OfflineRecordingSession {
        // The session takes the earliest segment start as its start time, or nowMs when the list
        // is empty. It is saved twice: first empty by createSession, then with segments and the
        // imported flag.
        val ordered = segments.sortedBy { it.wallStartMs }
        return createSession(OfflineAssignment(null, null), width, height, ordered.firstOrNull()?.wallStartMs ?: nowMs)
            .copy(segments = ordered, imported = true)
            .also(::save)
    }

    @Synchronized
    fun appendSegment(session: OfflineRecordingSession, segment: OfflineSegment): OfflineRecordingSession {
        // Reads the stored copy first, so segments appended through a stale session object are not
        // lost. It falls back to the given session when the metadata cannot be read.
        val current = load(session.directory) ?: session
        return current.copy(segments = current.segments + segment).also(::save)
    }

    @Synchronized
    fun updateAssignment(session: OfflineRecordingSession, assignment: OfflineAssignment): OfflineRecordingSession {
        val current = load(session.directory) ?: session
        val next = current.copy(assignment = assignment)
        save(next)
        return next
    }

    /**
     * Folders with missing or unreadable metadata are skipped. Results are sorted newest first by
     * startMs, or by createdAtMs when startMs is null.
     */
    fun list(): List<OfflineRecordingSession> = root.listFiles()
        .orEmpty()
        .filter { it.isDirectory }
        .mapNotNull(::load)
        .sortedByDescending { it.startMs ?: it.createdAtMs }

    @Synchronized
    fun pruneOldRecordings(
        targetFreeBytes: Long,
        keepSessionId: String?,
        maxAgeMs: Long = OfflineRecordingSettings.AUTO_DELETE_AFTER_MS,
        nowMs: Long = System.currentTimeMillis()
    ): List<OfflineRecordingSession> {
        val deleted = mutableListOf<OfflineRecordingSession>()
        val candidates = OfflineRecordingRetention.deletable(list(), keepSessionId, maxAgeMs, nowMs)
        // Free space is checked before each deletion, so pruning stops as soon as the target is
        // met. A failed delete is skipped and not returned.
        for (candidate in candidates) {
            if (freeBytes() >= targetFreeBytes) {
                break
            }
            if (delete(candidate)) {
                deleted += candidate
            }
        }
        return deleted
    }

    fun delete(session: OfflineRecordingSession): Boolean {
        val directory = session.directory.canonicalFile
        // Only directories directly inside the store root may be removed.
        if (directory.parentFile != root.canonicalFile) {
            return false
        }
        return directory.deleteRecursively()
    }

    /**
     * Returns null for a missing file or invalid JSON instead of throwing.
     */
    private fun load(directory: File): OfflineRecordingSession? = runCatching {
        OfflineRecordingSession.fromJson(directory, JSONObject(File(directory, METADATA).readText()))
    }.getOrNull()

    private fun save(session: OfflineRecordingSession) {
        val destination = File(session.directory, METADATA)
        val temporary = File(session.directory, "$METADATA.tmp")
        // Writing to a temporary file and then renaming it keeps an interrupted write from leaving
        // a truncated session.json.
        temporary.writeText(session.toJson().toString(2))
        // If renaming over the existing file fails, the old file is removed and the rename is
        // retried. A second failure throws.
        if (!temporary.renameTo(destination)) {
            destination.delete()
            check(temporary.renameTo(destination)) { "Không lưu được thông tin bản ghi" }
        }
    }

    companion object {
        private const val METADATA = "session.json"
    }
}
