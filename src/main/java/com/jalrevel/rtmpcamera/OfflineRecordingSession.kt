/*
 * Describes one offline recording kept in its own directory and converts it to and from a JSON
 * manifest. toJson writes a version-1 object with absent assignment fields as JSON null, and
 * fromJson reads it back, filling a missing id, creation time and frame size from the directory
 * name, its modification time, or 1280x720. Segment entries are validated while parsing, so a
 * session may come back with fewer segments than were written. Timing properties are recomputed
 * from the segment list on every access, and sizeBytes lists the directory each time.
 */
package com.jalrevel.rtmpcamera

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File

data class OfflineRecordingSession(
    val id: String,
    val directory: File,
    val createdAtMs: Long,
    val assignment: OfflineAssignment,
    val width: Int,
    val height: Int,
    val segments: List<OfflineSegment>,
    /** True when this session was imported rather than recorded here. */
    val imported: Boolean = false
) {
    /**
     * Sum of segment durations, so gaps between segments are not counted; 0 when there are no
     * segments.
     */
    val durationMs: Long get() = segments.sumOf { it.durationMs }
    /**
     * Earliest segment wall start; null when there are no segments.
     */
    val startMs: Long? get() = segments.minOfOrNull { it.wallStartMs }
    /**
     * Latest wallEndMs among segments, not necessarily the last in list order; null when empty,
     * which makes retention fall back to createdAtMs.
     */
    val endMs: Long? get() = segments.maxOfOrNull { it.wallEndMs }
    /** Total size of all files in the session directory. */
    val sizeBytes: Long get() = directory.listFiles()?.sumOf { it.length() } ?: 0L

    fun file(segment: OfflineSegment): File = File(directory, segment.fileName)

    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        val segmentsArray = JSONArray()
        segments.forEach { segment ->
            segmentsArray.put(
                JSONObject()
                    .put("file", segment.fileName)
                    .put("wall_start_ms", segment.wallStartMs)
                    .put("duration_ms", segment.durationMs)
                    .apply { segment.sourceUri?.let { put("uri", it) } }
            )
        }
        // Null assignment fields are written as JSON null so that optPositiveLong and
        // optNonBlankString read them back as null instead of 0 or the text "null".
        return JSONObject()
            .put("version", 1)
            .put("id", id)
            .put("created_at", createdAtMs)
            .put("tournament_id", assignment.tournamentId ?: JSONObject.NULL)
            .put("court_id", assignment.courtId ?: JSONObject.NULL)
            .put("tournament_name", assignment.tournamentName ?: JSONObject.NULL)
            .put("court_name", assignment.courtName ?: JSONObject.NULL)
            .put("width", width)
            .put("height", height)
            .put("imported", imported)
            .put("segments", segmentsArray)
    }

    companion object {
        /**
         * Returns the positive Long for [key], or null if the field is absent, JSON `null`, zero,
         * or negative. Using optLong() alone would silently turn JSON `null` into 0.
         */
        private fun optPositiveLong(json: JSONObject, key: String): Long? {
            if (json.isNull(key)) return null
            val v = json.optLong(key, 0L)
            return if (v > 0L) v else null
        }

        /**
         * Returns the String for [key], or null if the field is absent, JSON `null`, or blank.
         * Using optString() alone would return the literal "null" for a JSON-null value.
         */
        private fun optNonBlankString(json: JSONObject, key: String): String? {
            if (json.isNull(key)) return null
            return json.optString(key).ifBlank { null }
        }

        fun fromJson(directory: File, json: JSONObject): OfflineRecordingSession {
            val segmentsArray = json.optJSONArray("segments")
            // Entries are parsed leniently and then filtered: a segment whose wall_start_ms or
            // duration_ms is missing, zero or negative is dropped, so duration_ms 0 removes it.
            val segments = if (segmentsArray == null) {
                emptyList()
            } else {
                (0 until segmentsArray.length()).mapNotNull { idx ->
                    val item = segmentsArray.optJSONObject(idx) ?: return@mapNotNull null
                    val uri = item.optString("uri").takeIf { it.startsWith("content://") }
                    val file = item.optString("file")
                    // A segment may reference a content:// URI; such an entry is valid even with
                    // an empty "file" name. Otherwise the file is mandatory, and it must be a bare
                    // file name so a tampered manifest cannot point outside its own session directory.
                    if (uri != null) {
                        OfflineSegment(
                            fileName = file.ifBlank { "video" },
                            wallStartMs = item.optLong("wall_start_ms"),
                            durationMs = item.optLong("duration_ms"),
                            sourceUri = uri
                        )
                    } else if (file.isBlank() ||
                        file.contains('/') || file.contains('\\') || file.startsWith(".")) {
                        null
                    } else {
                        OfflineSegment(
                            fileName = file,
                            wallStartMs = item.optLong("wall_start_ms"),
                            durationMs = item.optLong("duration_ms"),
                            sourceUri = null
                        )
                    }
                }.filter { it.wallStartMs > 0L && it.durationMs > 0L }
            }
            // id falls back to the directory name, and created_at to directory.lastModified(),
            // which is 0 when the directory cannot be read.
            return OfflineRecordingSession(
                id = json.optString("id", directory.name),
                directory = directory,
                createdAtMs = json.optLong("created_at", directory.lastModified()),
                assignment = OfflineAssignment(
                    tournamentId = optPositiveLong(json, "tournament_id"),
                    courtId = optPositiveLong(json, "court_id"),
                    tournamentName = optNonBlankString(json, "tournament_name"),
                    courtName = optNonBlankString(json, "court_name")
                ),
                width = json.optInt("width", 1280),
                height = json.optInt("height", 720),
                segments = segments,
                imported = json.optBoolean("imported", false)
            )
        }
    }
}
