/*
 * Keeps this device's pairing state in private SharedPreferences: an installation id, a display
 * name, the server origin, a Keystore-encrypted token and an optional encrypted realtime
 * descriptor, plus hints about the live session such as the active session, a pending stop, resume
 * and reconciliation flags and the last handled command ids. Both secrets use one AES-GCM key in
 * the Android Keystore, created on first use, and each is stored as Base64 ciphertext next to its
 * Base64 IV. A credential epoch counter rises on every save and clear. Callers read it through
 * credentialSnapshot and pass it back, so writes meant for an older credential are refused. Most
 * methods hold one shared lock and use commit, so each check-then-write is atomic within the
 * process.
 */
package com.jalrevel.rtmpcamera

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * The context is used only to open the preferences file. All state lives there or in the Keystore,
 * so separate instances see the same data and share one lock.
 */
class DeviceCredentialStore(private val context: Context) {
    /**
     * The epoch and origin are read under the same lock as the token, so they describe one stored
     * state. token is null when the device is unpaired.
     */
    data class CredentialSnapshot(val token: String?, val epoch: Long, val origin: String)
    /**
     * STALE_EPOCH means nothing was touched. WRITE_FAILED means the synchronous commit returned
     * false and an asynchronous apply of the same clear was queued.
     */
    enum class CredentialClearResult { CLEARED, STALE_EPOCH, WRITE_FAILED }

    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * The lock stops two first-time callers from each creating and storing a different random id.
     * The id is returned even when only the apply fallback was queued.
     */
    fun deviceId(): String = synchronized(STORE_LOCK) {
        prefs.getString(DEVICE_ID, null) ?: UUID.randomUUID().toString().also { value ->
            // Fall back to an asynchronous write if the synchronous commit fails.
            if (!prefs.edit().putString(DEVICE_ID, value).commit()) {
                prefs.edit().putString(DEVICE_ID, value).apply()
            }
        }
    }

    /**
     * This read takes no lock. It falls back to a name built from the build manufacturer and model
     * only when no name is stored.
     */
    fun deviceName(): String = prefs.getString(DEVICE_NAME, null)
        ?: "AutoLive ${Build.MANUFACTURER} ${Build.MODEL}"

    /**
     * The value is trimmed before the async write. A value that trims to empty is stored as "" and
     * returned as-is, because the default applies only to a missing key.
     */
    fun setDeviceName(value: String) {
        prefs.edit().putString(DEVICE_NAME, value.trim()).apply()
    }

    fun serverOrigin(): String = synchronized(STORE_LOCK) { storedOrigin() }

    /**
     * This decrypts the token, so it can clear the whole pairing when the stored token turns out
     * to be unreadable.
     */
    fun isPaired(): Boolean = token() != null

    /**
     * Replaces the credential and resets all session and command bookkeeping in one commit. It is
     * refused while any live intent is recorded. Example: with a stored epoch of 4, a successful
     * save writes 5, and any snapshot holding 4 then fails the epoch checks.
     */
    fun save(origin: String, token: String, realtimeDescriptorJson: String? = null): Boolean = synchronized(STORE_LOCK) {
        try {
            // These are the same four live-intent conditions that clearPairingIfNoLiveIntent
            // checks. A blank session id does not count.
            if (
                prefs.getString(ACTIVE_SESSION_ID, null)?.isNotBlank() == true ||
                prefs.getString(PENDING_STOP_SESSION_ID, null)?.isNotBlank() == true ||
                prefs.getBoolean(MANAGED_RESUME_REQUESTED, false) ||
                prefs.getBoolean(SERVER_RECONCILIATION_REQUIRED, false)
            ) return false
            // This may delete and regenerate the key. That is harmless to the old descriptor,
            // because the same commit either rewrites the descriptor under the new key or removes
            // it.
            val encrypted = encryptTokenWithOneKeyRecovery(token) ?: return false
            // The return inside let exits save itself. If the descriptor cannot be encrypted,
            // nothing is written at all.
            val encryptedDescriptor = realtimeDescriptorJson?.let { encryptProtectedValue(it) ?: return false }
            // A missing epoch reads as 0, so the first save stores 1.
            val nextEpoch = prefs.getLong(CREDENTIAL_EPOCH, 0L) + 1L
            // All trailing '/' characters are stripped from the origin, so "x//" is stored as "x".
            val editor = prefs.edit()
                .putString(ORIGIN, origin.trimEnd('/'))
                .putString(TOKEN, Base64.encodeToString(encrypted.bytes, Base64.NO_WRAP))
                .putString(TOKEN_IV, Base64.encodeToString(encrypted.iv, Base64.NO_WRAP))
                .remove(ACTIVE_SESSION_ID)
                .remove(ACTIVE_SESSION_PROCESS)
                .remove(ACTIVE_SESSION_START_COMMAND_ID)
                .remove(PENDING_STOP_SESSION_ID)
                .remove(PENDING_STOP_REASON)
                .remove(PENDING_STOP_COMMAND_ID)
                .remove(PENDING_STOP_START_COMMAND_ID)
                .remove(MANAGED_RESUME_REQUESTED)
                .remove(SERVER_RECONCILIATION_REQUIRED)
                .remove(LAST_START_COMMAND_ID)
                .remove(LAST_STOP_COMMAND_ID)
                .remove(LAST_SCREENSHOT_COMMAND_ID)
                .putLong(CREDENTIAL_EPOCH, nextEpoch)
            // Descriptor ciphertext and its epoch become durable in the same commit as the token.
            if (encryptedDescriptor == null) editor.remove(REALTIME_DESCRIPTOR).remove(REALTIME_DESCRIPTOR_IV)
            else editor
                .putString(REALTIME_DESCRIPTOR, Base64.encodeToString(encryptedDescriptor.bytes, Base64.NO_WRAP))
                .putString(REALTIME_DESCRIPTOR_IV, Base64.encodeToString(encryptedDescriptor.iv, Base64.NO_WRAP))
            // commit is synchronous and reports whether the whole batch became durable.
            val committed = editor.commit()
            if (committed) {
                // Both notifications run only after a successful commit. The heartbeat rotation
                // runs before the registry is told about the new descriptor.
                AutoliveHeartbeatOrdering.rotateForNewCredential()
                AutoliveRealtimeWakeRegistry.descriptorChanged(realtimeDescriptorJson)
            }
            committed
        } catch (_: Exception) {
            false
        }
    }

    fun token(): String? = synchronized(STORE_LOCK) { decryptedToken() }

    /**
     * decryptedToken runs before the epoch is read. If the token fails to decrypt, the pairing is
     * cleared first, and the snapshot then holds a null token together with the bumped epoch.
     */
    fun credentialSnapshot(): CredentialSnapshot = synchronized(STORE_LOCK) {
        CredentialSnapshot(decryptedToken(), prefs.getLong(CREDENTIAL_EPOCH, 0L), storedOrigin())
    }

    /**
     * A descriptor that cannot be decrypted is removed as a side effect and reported as null.
     */
    fun realtimeDescriptorJson(): String? = synchronized(STORE_LOCK) { decryptedRealtimeDescriptor() }

    /**
     * Updates only the descriptor. Unlike most methods here, a null expected epoch is refused
     * instead of skipping the check.
     */
    fun saveRealtimeDescriptor(serialized: String?, expectedCredentialEpoch: Long?): Boolean = synchronized(STORE_LOCK) {
        if (expectedCredentialEpoch == null || prefs.getLong(CREDENTIAL_EPOCH, 0L) != expectedCredentialEpoch)
            return false
        // Only the stored ciphertext is checked here; the token is not decrypted.
        if (prefs.getString(TOKEN, null).isNullOrBlank()) return false
        val current = decryptedRealtimeDescriptor()
        // Plaintexts are compared, so storing the same JSON again, or null when none is stored,
        // returns true and writes nothing.
        if (current == serialized) {
            // Unchanged: notify the registry again without another write.
            AutoliveRealtimeWakeRegistry.descriptorChanged(serialized)
            return true
        }
        // A null value means remove the descriptor. A failed encryption returns false before
        // anything is written.
        val encrypted = serialized?.let {
            encryptProtectedValue(it) ?: return false
        }
        val editor = prefs.edit()
        if (encrypted == null) editor.remove(REALTIME_DESCRIPTOR).remove(REALTIME_DESCRIPTOR_IV)
        else {
            editor.putString(REALTIME_DESCRIPTOR, Base64.encodeToString(encrypted.bytes, Base64.NO_WRAP))
                .putString(REALTIME_DESCRIPTOR_IV, Base64.encodeToString(encrypted.iv, Base64.NO_WRAP))
        }
        val committed = editor.commit()
        if (committed) AutoliveRealtimeWakeRegistry.descriptorChanged(serialized)
        committed
    }

    /**
     * A null epoch is never current, even though clearPairingIfCredentialEpochCurrent treats null
     * as "no check".
     */
    fun isCredentialEpochCurrent(epoch: Long?): Boolean {
        if (epoch == null) return false
        return synchronized(STORE_LOCK) {
            prefs.getLong(CREDENTIAL_EPOCH, 0L) == epoch
        }
    }

    fun clearPairing(): Boolean = synchronized(STORE_LOCK) { clearPairingLocked() }

    /**
     * A null epoch skips the check and clears unconditionally. Example: a caller holding epoch 3
     * while 4 is stored gets STALE_EPOCH and clears nothing.
     */
    fun clearPairingIfCredentialEpochCurrent(epoch: Long?): CredentialClearResult = synchronized(STORE_LOCK) {
        if (epoch != null && prefs.getLong(CREDENTIAL_EPOCH, 0L) != epoch)
            return CredentialClearResult.STALE_EPOCH
        return if (clearPairingLocked()) CredentialClearResult.CLEARED else CredentialClearResult.WRITE_FAILED
    }

    /**
     * Returns false without clearing while a session is active, a stop is pending, or a resume or
     * reconciliation flag is set.
     */
    fun clearPairingIfNoLiveIntent(): Boolean = synchronized(STORE_LOCK) {
        if (
            prefs.getString(ACTIVE_SESSION_ID, null)?.isNotBlank() == true ||
            prefs.getString(PENDING_STOP_SESSION_ID, null)?.isNotBlank() == true ||
            prefs.getBoolean(MANAGED_RESUME_REQUESTED, false) ||
            prefs.getBoolean(SERVER_RECONCILIATION_REQUIRED, false)
        ) return false
        clearPairingLocked()
    }

    /**
     * The caller must hold STORE_LOCK. Token, origin, descriptor and all session and command state
     * are removed, while the device id and name are kept. The registry is told about the clear
     * whether or not the commit succeeded.
     */
    private fun clearPairingLocked(): Boolean {
        // Bump the epoch so snapshots taken before the clear are no longer current.
        val nextEpoch = prefs.getLong(CREDENTIAL_EPOCH, 0L) + 1L
        val committed = pairingClearEditor(nextEpoch).commit()
        // Fall back to an asynchronous write if the synchronous commit fails.
        if (!committed) pairingClearEditor(nextEpoch).apply()
        AutoliveRealtimeWakeRegistry.credentialCleared()
        return committed
    }

    /**
     * This builds a fresh editor on each call, so the apply fallback carries exactly the same
     * removals and epoch value as the failed commit.
     */
    private fun pairingClearEditor(nextEpoch: Long) = prefs.edit()
        .remove(TOKEN)
        .remove(TOKEN_IV)
        .remove(ORIGIN)
        .remove(REALTIME_DESCRIPTOR)
        .remove(REALTIME_DESCRIPTOR_IV)
        .remove(ACTIVE_SESSION_ID)
        .remove(ACTIVE_SESSION_PROCESS)
        .remove(ACTIVE_SESSION_START_COMMAND_ID)
        .remove(PENDING_STOP_SESSION_ID)
        .remove(PENDING_STOP_REASON)
        .remove(PENDING_STOP_COMMAND_ID)
        .remove(PENDING_STOP_START_COMMAND_ID)
        .remove(MANAGED_RESUME_REQUESTED)
        .remove(SERVER_RECONCILIATION_REQUIRED)
        .remove(LAST_START_COMMAND_ID)
        .remove(LAST_STOP_COMMAND_ID)
        .remove(LAST_SCREENSHOT_COMMAND_ID)
        // The epoch bump is written in the same transaction as the credential removal.
        .putLong(CREDENTIAL_EPOCH, nextEpoch)

    /**
     * The caller must hold STORE_LOCK. A missing IV, a failed GCM check (128-bit tag) or a blank
     * plaintext deletes the key and clears the pairing, so an unreadable token is never retried.
     * The descriptor, also encrypted under that key, is removed by the same clear.
     */
    private fun decryptedToken(): String? {
        // No ciphertext simply means the device is unpaired, and nothing is cleared.
        val encodedCiphertext = prefs.getString(TOKEN, null) ?: return null
        val encodedIv = prefs.getString(TOKEN_IV, null)
        val plain = encodedIv?.let {
            runCatching {
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(
                    Cipher.DECRYPT_MODE,
                    getOrCreateKey(),
                    GCMParameterSpec(128, Base64.decode(it, Base64.NO_WRAP)),
                )
                String(cipher.doFinal(Base64.decode(encodedCiphertext, Base64.NO_WRAP)), Charsets.UTF_8)
            }.getOrNull()
        }
        if (plain.isNullOrBlank()) {
            deleteKeyAlias(); clearPairingLocked(); return null
        }
        return plain
    }

    /**
     * Unlike token encryption, there is no key reset and retry here. The Keystore chooses a fresh
     * IV on each init, and that IV is copied out for storage.
     */
    private fun encryptProtectedValue(value: String): EncryptedValue? = runCatching {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        EncryptedValue(cipher.doFinal(value.toByteArray(Charsets.UTF_8)), cipher.iv.copyOf())
    }.getOrNull()

    /**
     * A missing ciphertext or IV returns null without cleanup. Only a failed decryption removes
     * the stored values.
     */
    private fun decryptedRealtimeDescriptor(): String? {
        val encodedCiphertext = prefs.getString(REALTIME_DESCRIPTOR, null) ?: return null
        val encodedIv = prefs.getString(REALTIME_DESCRIPTOR_IV, null) ?: return null
        return runCatching {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                getOrCreateKey(),
                GCMParameterSpec(128, Base64.decode(encodedIv, Base64.NO_WRAP)),
            )
            String(cipher.doFinal(Base64.decode(encodedCiphertext, Base64.NO_WRAP)), Charsets.UTF_8)
        }.getOrElse {
            // A descriptor that cannot be decrypted is removed.
            prefs.edit().remove(REALTIME_DESCRIPTOR).remove(REALTIME_DESCRIPTOR_IV).apply()
            null
        }
    }

    /** If encryption fails, delete the key once and retry with a freshly created one. */
    private fun encryptTokenWithOneKeyRecovery(value: String): EncryptedValue? {
        // On the first failure the key is deleted, so getOrCreateKey generates a new one for the
        // second attempt. A second failure returns null. A success returns from the whole function
        // out of the repeat lambda.
        repeat(2) { attempt ->
            try {
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
                return EncryptedValue(cipher.doFinal(value.toByteArray(Charsets.UTF_8)), cipher.iv.copyOf())
            } catch (_: Exception) {
                if (attempt == 0) deleteKeyAlias() else return null
            }
        }
        return null
    }

    /**
     * Keystore errors are ignored. The next getOrCreateKey call finds no key and generates one.
     */
    private fun deleteKeyAlias() {
        runCatching { KeyStore.getInstance("AndroidKeyStore").apply { load(null); deleteEntry(KEY_ALIAS) } }
    }


    /**
     * The caller must hold STORE_LOCK. A fixed default origin is returned when none is stored.
     */
    private fun storedOrigin() = prefs.getString(ORIGIN, "https://court-server.example") ?: "https://court-server.example"

    /** Persist the active session together with the current process instance. */
    fun saveActiveLiveSession(
        sessionId: String,
        startCommandId: String? = null,
        expectedCredentialEpoch: Long? = null,
    ): Boolean = synchronized(STORE_LOCK) {
        // A null expected epoch skips this check. A pending stop for any session blocks recording
        // a new active session.
        if (
            expectedCredentialEpoch != null &&
            prefs.getLong(CREDENTIAL_EPOCH, 0L) != expectedCredentialEpoch
        ) return false
        if (!prefs.getString(PENDING_STOP_SESSION_ID, null).isNullOrBlank()) return false
        // The current process instance id is stored so staleActiveLiveSession can tell whether
        // this hint was written by an earlier process.
        val editor = prefs.edit()
            .putString(ACTIVE_SESSION_ID, sessionId)
            .putString(ACTIVE_SESSION_PROCESS, AutoliveHeartbeatOrdering.currentProcessInstanceId())
            // Missing and blank are both "no known start command".
        if (startCommandId.isNullOrBlank())
            editor.remove(ACTIVE_SESSION_START_COMMAND_ID)
        else editor.putString(ACTIVE_SESSION_START_COMMAND_ID, startCommandId)
        editor.commit()
    }

    /**
     * The comparison uses the raw stored value without trimming. A null argument clears the hint
     * unconditionally.
     */
    fun clearActiveLiveSession(expectedSessionId: String? = null): Boolean = synchronized(STORE_LOCK) {
        // When a caller supplies the session it owns, do not let an older stop
        // clear a newer active hint that was committed concurrently.
        if (
            expectedSessionId != null &&
            prefs.getString(ACTIVE_SESSION_ID, null) != expectedSessionId
        ) return false
        prefs.edit()
            .remove(ACTIVE_SESSION_ID)
            .remove(ACTIVE_SESSION_PROCESS)
            .remove(ACTIVE_SESSION_START_COMMAND_ID)
            .commit()
    }
    /**
     * The stored id is trimmed, and a blank value reads as no session.
     */
    fun activeLiveSession(): String? = synchronized(STORE_LOCK) {
        prefs.getString(ACTIVE_SESSION_ID, null)?.trim()?.takeIf { it.isNotBlank() }
    }

    fun activeLiveStartCommandId(): String? = synchronized(STORE_LOCK) {
        prefs.getString(ACTIVE_SESSION_START_COMMAND_ID, null)?.trim()?.takeIf { it.isNotBlank() }
    }

    fun processInstanceId(): String = AutoliveHeartbeatOrdering.currentProcessInstanceId()

    /**
     * Records or updates the pending stop for one session. Example: with "s1" pending, a call for
     * "s2" returns false. A call for "s1" with a blank commandId keeps the stored command id. With
     * nothing pending, any leftover command ids are removed.
     */
    fun savePendingLiveStop(
        sessionId: String,
        reason: String,
        commandId: String? = null,
        startCommandId: String? = null,
        rejectIfActive: Boolean = false,
        expectedCredentialEpoch: Long? = null,
        resumeRequested: Boolean? = null,
    ): Boolean = synchronized(STORE_LOCK) {
        if (expectedCredentialEpoch != null && prefs.getLong(CREDENTIAL_EPOCH, 0L) != expectedCredentialEpoch)
            return false
        // rejectIfActive refuses to queue a stop for the session still recorded as active, using
        // an exact untrimmed match.
        if (rejectIfActive && prefs.getString(ACTIVE_SESSION_ID, null) == sessionId) return false
        val existing = prefs.getString(PENDING_STOP_SESSION_ID, null)?.trim()?.takeIf { it.isNotBlank() }
        if (existing != null && existing != sessionId) return false
        val editor = prefs.edit()
            .putString(PENDING_STOP_SESSION_ID, sessionId)
            .putString(PENDING_STOP_REASON, reason)
        if (commandId.isNullOrBlank()) {
            // A blank command id keeps any id already stored for this session.
            if (existing == null) editor.remove(PENDING_STOP_COMMAND_ID)
        } else editor.putString(PENDING_STOP_COMMAND_ID, commandId)
        if (startCommandId.isNullOrBlank()) {
            if (existing == null) editor.remove(PENDING_STOP_START_COMMAND_ID)
        } else editor.putString(PENDING_STOP_START_COMMAND_ID, startCommandId)
        // The resume flag changes only when the caller states it explicitly.
        if (resumeRequested != null)
            editor.putBoolean(MANAGED_RESUME_REQUESTED, resumeRequested)
        // The resume and reconciliation flags are not touched unless resumeRequested is given.
        editor.commit()
    }

    /** Change the active stale-session hint and pending STOP owner in one write. */
    fun transitionActiveSessionToPendingStop(
        sessionId: String,
        reason: String,
        commandId: String? = null,
        startCommandId: String? = null,
        resumeRequested: Boolean,
        expectedCredentialEpoch: Long? = null,
    ): Boolean = synchronized(STORE_LOCK) {
        // Refuses when a pending stop or active hint belongs to another session. Unlike
        // savePendingLiveStop, it always writes the resume flag.
        if (expectedCredentialEpoch != null && prefs.getLong(CREDENTIAL_EPOCH, 0L) != expectedCredentialEpoch)
            return false
        val existing = prefs.getString(PENDING_STOP_SESSION_ID, null)?.trim()?.takeIf { it.isNotBlank() }
        if (existing != null && existing != sessionId) return false
        val active = prefs.getString(ACTIVE_SESSION_ID, null)?.trim()?.takeIf { it.isNotBlank() }
        if (active != null && active != sessionId) return false
        val editor = prefs.edit()
            .putString(PENDING_STOP_SESSION_ID, sessionId)
            .putString(PENDING_STOP_REASON, reason)
            .putBoolean(MANAGED_RESUME_REQUESTED, resumeRequested)
        if (commandId.isNullOrBlank()) {
            if (existing == null) editor.remove(PENDING_STOP_COMMAND_ID)
        } else editor.putString(PENDING_STOP_COMMAND_ID, commandId)
        if (startCommandId.isNullOrBlank()) {
            if (existing == null) editor.remove(PENDING_STOP_START_COMMAND_ID)
        } else editor.putString(PENDING_STOP_START_COMMAND_ID, startCommandId)
        // The active hint is removed only when it names this session, in the same commit as the
        // pending stop, so no moment exists with neither or both recorded.
        if (active == sessionId)
            editor.remove(ACTIVE_SESSION_ID).remove(ACTIVE_SESSION_PROCESS)
                .remove(ACTIVE_SESSION_START_COMMAND_ID)
        editor.commit()
    }

    /**
     * The reason falls back to "operator_stop" when it is missing or blank.
     */
    fun pendingLiveStop(): Pair<String, String>? = synchronized(STORE_LOCK) {
        val id = prefs.getString(PENDING_STOP_SESSION_ID, null)?.trim()?.takeIf { it.isNotBlank() } ?: return null
        return id to (prefs.getString(PENDING_STOP_REASON, "operator_stop")?.trim()?.takeIf { it.isNotBlank() }
            ?: "operator_stop")
    }

    fun pendingLiveStopCommandId(): String? = synchronized(STORE_LOCK) {
        prefs.getString(PENDING_STOP_COMMAND_ID, null)?.trim()?.takeIf { it.isNotBlank() }
    }

    fun pendingLiveStopStartCommandId(): String? = synchronized(STORE_LOCK) {
        prefs.getString(PENDING_STOP_START_COMMAND_ID, null)?.trim()?.takeIf { it.isNotBlank() }
    }

    /**
     * Moves the pending stop to the server's session id only if the stored raw id matches
     * expectedSessionId. The stored start command id is dropped from the pending entry.
     */
    fun rebindPendingLiveStop(
        expectedSessionId: String,
        authoritativeSessionId: String,
        reason: String,
        commandId: String,
        resumeRequested: Boolean,
    ): Boolean = synchronized(STORE_LOCK) {
        if (prefs.getString(PENDING_STOP_SESSION_ID, null) != expectedSessionId) return false
        val startCommandId = prefs.getString(PENDING_STOP_START_COMMAND_ID, null)?.trim()?.takeIf { it.isNotBlank() }
        val editor = prefs.edit()
            .putString(PENDING_STOP_SESSION_ID, authoritativeSessionId)
            .putString(PENDING_STOP_REASON, reason)
            .putString(PENDING_STOP_COMMAND_ID, commandId)
            .putBoolean(MANAGED_RESUME_REQUESTED, resumeRequested)
            .remove(PENDING_STOP_START_COMMAND_ID)
        // Record the pending stop's start command as the last handled start command.
        if (startCommandId != null) editor.putString(LAST_START_COMMAND_ID, startCommandId)
        editor.commit()
    }

    /**
     * These flags are left alone by clearPendingLiveStop and clearActiveLiveSession. Only save and
     * the pairing clears remove them.
     */
    fun setManagedResumeRequested(requested: Boolean): Boolean = synchronized(STORE_LOCK) {
        prefs.edit().putBoolean(MANAGED_RESUME_REQUESTED, requested).commit()
    }

    fun isManagedResumeRequested(): Boolean = synchronized(STORE_LOCK) {
        prefs.getBoolean(MANAGED_RESUME_REQUESTED, false)
    }

    fun setServerReconciliationRequired(required: Boolean): Boolean = synchronized(STORE_LOCK) {
        prefs.edit().putBoolean(SERVER_RECONCILIATION_REQUIRED, required).commit()
    }

    fun isServerReconciliationRequired(): Boolean = synchronized(STORE_LOCK) {
        prefs.getBoolean(SERVER_RECONCILIATION_REQUIRED, false)
    }

    /**
     * Leaves the resume flag in place. A null argument clears whatever stop is pending.
     */
    fun clearPendingLiveStop(expectedSessionId: String? = null): Boolean = synchronized(STORE_LOCK) {
        // Do not clear a replacement pending stop for a different session.
        if (
            expectedSessionId != null &&
            prefs.getString(PENDING_STOP_SESSION_ID, null) != expectedSessionId
        ) return false
        prefs.edit()
            .remove(PENDING_STOP_SESSION_ID)
            .remove(PENDING_STOP_REASON)
            .remove(PENDING_STOP_COMMAND_ID)
            .remove(PENDING_STOP_START_COMMAND_ID)
            .commit()
    }

    /**
     * Returns the active session when its recorded process id differs from the current one,
     * including when none was recorded. A hint from this same process returns null.
     */
    fun staleActiveLiveSession(): String? = synchronized(STORE_LOCK) {
        val session = prefs.getString(ACTIVE_SESSION_ID, null)?.trim()?.takeIf { it.isNotBlank() }
            ?: return null
        val process = prefs.getString(ACTIVE_SESSION_PROCESS, null)
        if (process != AutoliveHeartbeatOrdering.currentProcessInstanceId()) session else null
    }

    /**
     * Only the last id per category is remembered. Example: after marking stop "a" and then stop
     * "b", "a" no longer counts as handled. Blank ids are never handled.
     */
    fun wasCommandHandled(type: String, commandId: String?): Boolean = synchronized(STORE_LOCK) {
        val value = commandId?.trim().orEmpty()
        value.isNotBlank() && prefs.getString(commandPreference(type), null) == value
    }

    /**
     * A null or blank id is ignored, and the commit result is discarded.
     */
    fun markCommandHandled(type: String, commandId: String?) {
        synchronized(STORE_LOCK) {
        commandId?.trim()?.takeIf(String::isNotBlank)
            ?.let { prefs.edit().putString(commandPreference(type), it).commit() }
        }
    }

    /** Records the command only while the credential epoch still matches. */
    fun markCommandHandledIfCredentialEpochCurrent(
        type: String,
        commandId: String?,
        expectedCredentialEpoch: Long?,
    ): Boolean = synchronized(STORE_LOCK) {
        // A blank id returns false. A null expected epoch skips the epoch check.
        val value = commandId?.trim().orEmpty()
        if (value.isBlank()) return false
        if (
            expectedCredentialEpoch != null &&
            prefs.getLong(CREDENTIAL_EPOCH, 0L) != expectedCredentialEpoch
        ) return false
        prefs.edit().putString(commandPreference(type), value).commit()
    }

    /**
     * Matching ignores case. "start_live" and "live_start" share the start slot, and any type not
     * listed here, known or not, uses the stop slot.
     */
    private fun commandPreference(type: String) = when {
        type.equals("start_live", true) || type.equals("live_start", true) -> LAST_START_COMMAND_ID
        type.equals("capture_screenshot", true) -> LAST_SCREENSHOT_COMMAND_ID
        else -> LAST_STOP_COMMAND_ID
    }

    /**
     * An existing key under the alias is reused. Otherwise an AES key is generated that is limited
     * to GCM with no padding, for encryption and decryption, with no further limits set.
     */
    private fun getOrCreateKey(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build()
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            .apply { init(spec) }
            .generateKey()
    }

    /**
     * Holds the ciphertext with its GCM tag appended and the IV needed to decrypt it.
     */
    private data class EncryptedValue(val bytes: ByteArray, val iv: ByteArray)

    /**
     * These keys are shared by all instances, and the lock below lives here, so every instance in
     * the process serializes on the same object.
     */
    companion object {
        private const val PREFS = "autolive_device_secure"
        private const val ORIGIN = "server_origin"
        private const val TOKEN = "device_token_encrypted"
        private const val TOKEN_IV = "device_token_iv"
        private const val REALTIME_DESCRIPTOR = "realtime_descriptor_encrypted"
        private const val REALTIME_DESCRIPTOR_IV = "realtime_descriptor_iv"
        private const val DEVICE_ID = "device_installation_id"
        private const val DEVICE_NAME = "device_name"
        private const val ACTIVE_SESSION_ID = "active_live_session_id"
        private const val ACTIVE_SESSION_PROCESS = "active_live_session_process"
        private const val ACTIVE_SESSION_START_COMMAND_ID =
            "active_live_session_start_command_id"
        private const val PENDING_STOP_SESSION_ID = "pending_live_stop_session_id"
        private const val PENDING_STOP_REASON = "pending_live_stop_reason"
        private const val PENDING_STOP_COMMAND_ID = "pending_live_stop_command_id"
        private const val PENDING_STOP_START_COMMAND_ID =
            "pending_live_stop_start_command_id"
        private const val MANAGED_RESUME_REQUESTED = "managed_live_resume_requested"
        private const val SERVER_RECONCILIATION_REQUIRED = "server_reconciliation_required"
        private const val LAST_START_COMMAND_ID = "last_start_live_command_id"
        private const val LAST_STOP_COMMAND_ID = "last_stop_live_command_id"
        private const val LAST_SCREENSHOT_COMMAND_ID = "last_screenshot_command_id"
        /**
         * This counter survives pairing clears, so epochs only grow and a clear never reuses an
         * earlier epoch.
         */
        private const val CREDENTIAL_EPOCH = "credential_epoch"
        /**
         * The token and the realtime descriptor are both encrypted under this one alias, so
         * deleting it makes both unreadable.
         */
        private const val KEY_ALIAS = "jalrevel_autolive_device_token"
        // Serializes read-modify-write access to the preferences and the key.
        private val STORE_LOCK = Any()
    }
}
