/*
 * Maps which server sections arrived, and which needed an update, to a policy. Present sections
 * are applied. A section that needed an update but is missing asks for a canonical refresh.
 */
package com.jalrevel.rtmpcamera

internal data class AutoliveServerSectionPolicy(
    val applyAssignment: Boolean,
    val applyCapture: Boolean,
    val applyCommentary: Boolean,
    val needsCanonicalRefresh: Boolean
)

internal fun autoliveServerSectionPolicy(
    assignmentPresent: Boolean,
    capturePresent: Boolean,
    commentaryPresent: Boolean,
    assignmentUpdateRequired: Boolean,
    captureUpdateRequired: Boolean,
    commentaryUpdateRequired: Boolean
): AutoliveServerSectionPolicy {
    /**
     * Example: capture update required with capture absent gives applyCapture false and
     * needsCanonicalRefresh true.
     */
    return AutoliveServerSectionPolicy(
        applyAssignment = assignmentPresent,
        applyCapture = capturePresent,
        applyCommentary = commentaryPresent,
        needsCanonicalRefresh = (assignmentUpdateRequired && !assignmentPresent) ||
            (captureUpdateRequired && !capturePresent) ||
            (commentaryUpdateRequired && !commentaryPresent)
    )
}
