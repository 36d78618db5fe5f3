/*
 * Rewrites the stream_settings preferences through a single SharedPreferences editor. It first
 * reads what it needs: the URLs in the cached targets JSON, and the slots whose preset is set to
 * something other than a manual label. The cache and preset removals are committed on every call.
 * Clearing the URLs and converting the overlay happen only while the MIGRATED flag is unset, and
 * the flag is written in that same commit.
 */
package com.jalrevel.rtmpcamera

import android.content.Context
import android.net.Uri
import org.json.JSONObject

/**
 * Drops cached server data and stream presets, and on first run clears stream URLs that came from the
 * server and converts the old overlay/tournament ids into a manual overlay URL.
 */
object ManualSettingsPrivacyMigration {
    fun apply(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing, empty or malformed cache makes JSONObject throw, and runCatching turns that
        // into an empty set, so no URL is cleared on that basis.
        val dynamicUrls =
            runCatching {
                    val raw = prefs.getString(STREAM_TARGETS_CACHE, null).orEmpty()
                    val cache = JSONObject(raw)
                    val targets = cache.optJSONArray("targets") ?: return@runCatching emptySet()
                    buildSet {
                        for (i in 0 until targets.length()) {
                            val target = targets.optJSONObject(i) ?: continue
                            target.optString("url").trim().takeIf { it.isNotBlank() }?.let { add(it) }
                        }
                    }
                }
                .getOrDefault(emptySet())

        val legacyManual =
            setOf(
                "YouTube • Nhập Stream Key",
                "Facebook • Nhập Stream Key",
                "TikTok • Dán Server URL + Key",
                "Tùy chỉnh RTMP / SRT",
            )
        // A slot resets when its trimmed preset is non-blank and not a manual label; for example,
        // a slot 2 preset outside legacyManual later removes rtmp_url_2.
        val resetSlots =
            (1..3).filter { slot ->
                val presetKey = "stream_${slot}_preset"
                val preset = prefs.getString(presetKey, null)?.trim()
                preset != null && preset.isNotBlank() && preset !in legacyManual
            }.toSet()

        // The editor is built before the flag check so that caches and presets are dropped even on
        // runs after migration.
        val editor =
            prefs
                .edit()
                .remove(STREAM_TARGETS_CACHE)
                .remove(COURTS_CACHE)
                .remove("stream_1_preset")
                .remove("stream_2_preset")
                .remove("stream_3_preset")

        if (prefs.getBoolean(MIGRATED, false)) {
            // commit writes synchronously, so the removals are stored before apply returns.
            editor.commit()
            return
        }

        // Index 0 maps to slot 1 and rtmp_url, which lines each key up with its stream_N_preset
        // slot.
        listOf("rtmp_url", "rtmp_url_2", "rtmp_url_3").forEachIndexed { index, key ->
            val slot = index + 1
            if (slot in resetSlots) {
                editor.remove(key)
            } else {
                val value = prefs.getString(key, null)?.trim()
                // A URL the user typed is kept unless it exactly matches a cached target URL after
                // trimming.
                if (value != null && value in dynamicUrls) editor.remove(key)
            }
        }

        val legacyOverlay = prefs.getString("overlay_id", null)?.trim().orEmpty()
        val legacyTournament = prefs.getString("tournament_id", null)?.trim().orEmpty()
        val parsedOverlay = runCatching { Uri.parse(legacyOverlay) }.getOrNull()
        // An https URL with a host is kept as it is. Two ids made only of letters, digits,
        // underscores or hyphens are combined into an encoded URL. Anything else, blank ids
        // included, leaves overlay_url empty.
        val overlayUrl =
            when {
                parsedOverlay?.scheme.equals("https", true) && !parsedOverlay?.host.isNullOrBlank() ->
                    legacyOverlay
                legacyOverlay.matches(Regex("[A-Za-z0-9_-]+")) &&
                    legacyTournament.matches(Regex("[A-Za-z0-9_-]+")) ->
                    "https://overlay.example/autolive/${Uri.encode(legacyOverlay)}?tournament=${Uri.encode(legacyTournament)}"
                else -> ""
            }
        // The flag goes into the same commit as the overlay conversion and URL removals, so they
        // are stored together.
        editor.putString("overlay_url", overlayUrl).remove("overlay_id").remove("tournament_id").putBoolean(MIGRATED, true)
        editor.commit()
    }

    private const val PREFS_NAME = "stream_settings"
    private const val MIGRATED = "manual_only_privacy_migrated_v1"
    private const val COURTS_CACHE = "courts_cache"
    private const val STREAM_TARGETS_CACHE = "stream_targets_cache"
}
