package com.jalrevel.rtmpcamera

/**
 * What to do with the session an interrupted process left behind, once the server has answered.
 */
internal enum class InterruptedProcessRecoveryDecision {
    KEEP_RETRYING,
    FOLLOW_SERVER_STOP,
    ACCEPT_SERVER_START,
    RELEASE_STALE_LOCAL_SESSION
}
