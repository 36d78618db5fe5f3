/*
 * Plain JUnit tests of the pure decisions that auto mode's heartbeats use. They cover the
 * heartbeat disposition by HTTP status and error code, when a 401 clears pairing, sequence
 * recovery in AutoliveHeartbeatOrdering, config revision comparison and acknowledgement, section
 * and live-permission policies, camera authority, capture completion and the wake gate. Each
 * assertion pins one input combination to its expected result. AutoliveHeartbeatOrdering is global
 * state, so its expectations are relative to the sequence that `next()` returns first.
 */
package com.jalrevel.rtmpcamera

import com.jalrevel.rtmpcamera.AutoliveHeartbeatDisposition.COMPLETE
import com.jalrevel.rtmpcamera.AutoliveHeartbeatDisposition.DISCARD_AND_SEND_FRESH
import com.jalrevel.rtmpcamera.AutoliveHeartbeatDisposition.RETRY_FROZEN
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules auto mode's heartbeats rest on. */
class AutoModeRulesTest {
    @Test
    fun heartbeatAnswersDecideResendOrderingAndPairing() {
        // A 503, and a 200 whose third argument is false, both resend the same frozen heartbeat.
        assertEquals(RETRY_FROZEN, autoliveHeartbeatDisposition(503, null, true))
        assertEquals(RETRY_FROZEN, autoliveHeartbeatDisposition(200, null, false))
        // A payload-mismatch 409 drops the frozen heartbeat for a fresh one; a revoked device's
        // 401 ends the retrying.
        assertEquals(DISCARD_AND_SEND_FRESH, autoliveHeartbeatDisposition(409, "AUTOLIVE_HEARTBEAT_RETRY_PAYLOAD_MISMATCH", true))
        assertEquals(COMPLETE, autoliveHeartbeatDisposition(401, "AUTOLIVE_DEVICE_REVOKED", true))
        // Only the invalid-token code clears pairing; a plain UNAUTHORIZED keeps it.
        assertTrue(AutoliveDeviceAuthPolicy.shouldClearPairing(401, "AUTOLIVE_DEVICE_TOKEN_INVALID"))
        assertFalse(AutoliveDeviceAuthPolicy.shouldClearPairing(401, "UNAUTHORIZED"))

        val first = AutoliveHeartbeatOrdering.next()
        // A rejection naming an older process is ignored; a retired process starts a new one at 1.
        AutoliveHeartbeatOrdering.recoverRejected("older", false, first.sequence + 50)
        // If `first.sequence` is n, the next sequence is n+1, although the rejection named n+50.
        assertEquals(first.sequence + 1, AutoliveHeartbeatOrdering.next().sequence)
        // Retiring the current process gives a new process id whose sequence restarts at 1.
        AutoliveHeartbeatOrdering.recoverRejected(first.processInstanceId, true, 0)
        val renewed = AutoliveHeartbeatOrdering.next()
        assertNotEquals(first.processInstanceId, renewed.processInstanceId)
        assertEquals(1L, renewed.sequence)
    }

    @Test
    fun configRevisionsSectionsAndLivePermission() {
        // Revisions compare as numbers: "12" beats "9", though "12" sorts before "9" as text.
        assertTrue(shouldApplyAutoliveServerRevision("12", "9"))
        assertFalse(shouldApplyAutoliveServerRevision("8", "9"))
        // A non-numeric revision loses to a numeric one.
        assertEquals("5", newerAutoliveServerRevision("abc", "5"))
        // A revision is acknowledged at once when nothing was acknowledged yet, not when it equals
        // the last acknowledged one.
        assertTrue(shouldImmediatelyAcknowledgeAutoliveRevision("13", null))
        assertFalse(shouldImmediatelyAcknowledgeAutoliveRevision("13", "13"))

        val missing = autoliveServerSectionPolicy(true, false, false, true, true, false)
        // This combination applies the assignment, skips capture and asks for a canonical refresh.
        assertTrue(missing.applyAssignment && !missing.applyCapture && missing.needsCanonicalRefresh)

        assertFalse(resolveAutoliveLiveAllowed(true, false, true, true, true, true, true))
        assertTrue(resolveAutoliveLiveAllowed(false, false, false, false, false, false, true))
        assertNull(resolveExplicitAutoliveLiveAllowed(false, true, false, true))
    }

    @Test
    fun serverCameraGivesWayToASwitchMadeMeanwhile() {
        // Arguments 1 and 2 differ; the server camera is applied only when a capture update is
        // required.
        assertFalse(shouldApplyServerCameraFromHeartbeat(1, 2, captureUpdateRequired = false, staleRevision = false))
        assertTrue(shouldApplyServerCameraFromHeartbeat(1, 2, captureUpdateRequired = true, staleRevision = false))
        assertTrue(shouldApplyHeartbeatCameraAuthority("back", 1, 1, "back", "back", null))
        assertFalse(shouldApplyHeartbeatCameraAuthority("back", 1, 1, "back", "front", null))
        assertTrue(isCurrentLocalCameraSyncAcknowledged("accepted", "front", "front", "front", 2, 2, "front", "front"))
        assertFalse(isCurrentLocalCameraSyncAcknowledged("accepted", "front", "front", "front", 2, 2, "front", null))

        val requested = AutoliveCaptureCompletion("13", 1, null, 4, 2)
        // With the same camera fields, completion holds for an older revision ("12" against "13")
        // and fails for a newer one or another camera selection.
        assertTrue(shouldCompleteAutoliveCapture(requested, requested.copy(revision = "12")))
        assertFalse(shouldCompleteAutoliveCapture(requested, requested.copy(cameraSelection = 5)))
        assertFalse(shouldCompleteAutoliveCapture(requested, requested.copy(revision = "14")))
    }

    @Test
    fun wakesAreCoalescedAndSpacedByTheGate() {
        // Builds a wake message with a random id for revision 13; `parse` must accept it.
        fun wake(vararg reasons: String) = AutoliveRealtimeWake.parse(JSONObject().put("type", "autolive_device_wake")
            .put("wake_id", UUID.randomUUID().toString()).put("reasons", JSONArray(reasons.toList())).put("config_revision", 13))!!
        val gate = AutoliveRealtimeWakeGate(2)
        // A config-only wake for a revision already applied brings nothing.
        assertFalse(gate.offer(wake("config_changed"), 13))
        // Nothing was accepted, so there is no delay to wait out.
        assertNull(gate.delayUntilEligible(0, heartbeatLaneBusy = false))
        assertTrue(gate.offer(wake("config_changed"), 12) && gate.offer(wake("commands_changed"), 13))
        // Starting a fresh heartbeat at 10 000 ms leaves nothing pending, so the delay at 10 500
        // is null.
        gate.onFreshHeartbeatStarted(10_000)
        assertNull(gate.delayUntilEligible(10_500, heartbeatLaneBusy = false))
        assertTrue(gate.offer(wake("commands_changed"), 13))
        // While the heartbeat lane is busy no delay is given; once it is free, the new wake waits
        // 1 500 ms, which means eligibility at 12 000 ms, 2 000 ms after the heartbeat started.
        assertNull(gate.delayUntilEligible(10_500, heartbeatLaneBusy = true))
        assertEquals(1_500L, gate.delayUntilEligible(10_500, heartbeatLaneBusy = false))
    }
}
