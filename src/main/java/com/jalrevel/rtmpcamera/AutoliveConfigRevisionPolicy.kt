/*
 * Compares server config revision strings. Each value is trimmed and a blank counts as absent. Two
 * different revisions are ordered only when both parse as Long.
 */
package com.jalrevel.rtmpcamera

internal fun shouldApplyAutoliveServerRevision(
    incomingRevision: String?,
    highestObservedRevision: String?,
): Boolean {
    val incoming = incomingRevision?.trim()?.takeIf(String::isNotEmpty)
    // If no highest revision has been seen yet, anything is accepted, including a null incoming
    // revision.
    val highest = highestObservedRevision?.trim()?.takeIf(String::isNotEmpty) ?: return true
    if (incoming == null) return false
    if (incoming == highest) return true
    val incomingNumber = incoming.toLongOrNull()
    val highestNumber = highest.toLongOrNull()
    // "12" against "9" returns true. "abc" against "9" returns false, because non-numeric
    // revisions never win unless they match exactly.
    return incomingNumber != null && highestNumber != null && incomingNumber >= highestNumber
}

internal fun newerAutoliveServerRevision(first: String?, second: String?): String? {
    if (first.isNullOrBlank()) return second?.trim()?.takeIf(String::isNotEmpty)
    if (second.isNullOrBlank()) return first.trim()
    val trimmedFirst = first.trim()
    val trimmedSecond = second.trim()
    if (trimmedFirst == trimmedSecond) return trimmedFirst
    // A non-numeric first value loses to second, even when second is non-numeric too; only a
    // numeric first facing a non-numeric second keeps first.
    val firstNumber = trimmedFirst.toLongOrNull() ?: return trimmedSecond
    val secondNumber = trimmedSecond.toLongOrNull() ?: return trimmedFirst
    return if (firstNumber >= secondNumber) trimmedFirst else trimmedSecond
}

internal fun shouldImmediatelyAcknowledgeAutoliveRevision(
    incomingRevision: String?,
    appliedRevisionBeforeUpdate: String?,
): Boolean {
    val incoming = incomingRevision?.trim()?.takeIf(String::isNotEmpty) ?: return false
    // Acknowledge only when a non-blank incoming revision differs from the one applied before the
    // update; a null previous revision counts as different.
    return incoming != appliedRevisionBeforeUpdate?.trim()
}
