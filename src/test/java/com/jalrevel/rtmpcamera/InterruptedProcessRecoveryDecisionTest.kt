/*
 * Table-driven check of interruptedProcessRecoveryDecision. Each row gives the request's success
 * flag, the server's status string and two command flags, together with the decision expected. A
 * failed request keeps retrying even with both flags set, and so does a successful one whose
 * status is null or "busy".
 */
package com.jalrevel.rtmpcamera

import com.jalrevel.rtmpcamera.InterruptedProcessRecoveryDecision.ACCEPT_SERVER_START
import com.jalrevel.rtmpcamera.InterruptedProcessRecoveryDecision.FOLLOW_SERVER_STOP
import com.jalrevel.rtmpcamera.InterruptedProcessRecoveryDecision.KEEP_RETRYING
import com.jalrevel.rtmpcamera.InterruptedProcessRecoveryDecision.RELEASE_STALE_LOCAL_SESSION
import org.junit.Assert.assertEquals
import org.junit.Test

class InterruptedProcessRecoveryDecisionTest {
    @Test
    fun stopWinsOverStartWhichWinsOverReleaseAndFailuresKeepRetrying() {
        val cases = listOf(
            Triple(false, "queued", true to true) to KEEP_RETRYING,
            Triple(true, "queued", true to true) to FOLLOW_SERVER_STOP,
            Triple(true, "blocked_by_stop", true to false) to FOLLOW_SERVER_STOP,
            Triple(true, "disabled", true to false) to ACCEPT_SERVER_START,
            Triple(true, "already_queued", false to false) to ACCEPT_SERVER_START,
            Triple(true, "session_mismatch", false to false) to RELEASE_STALE_LOCAL_SESSION,
            Triple(true, null, false to false) to KEEP_RETRYING,
            Triple(true, "busy", false to false) to KEEP_RETRYING,
        )
        for ((input, expected) in cases) {
            val (ok, status, commands) = input
            // The input triple is the failure message, so a failing row can be identified.
            assertEquals("$input", expected, interruptedProcessRecoveryDecision(ok, status, commands.first, commands.second))
        }
    }
}
