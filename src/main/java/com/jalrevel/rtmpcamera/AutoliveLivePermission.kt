/*
 * Resolves live permission from optional response fields, preferring nested over top-level over
 * legacy flags, and decides whether a manual preflight is accepted.
 */
package com.jalrevel.rtmpcamera

internal fun resolveAutoliveLiveAllowed(
  nestedLiveAllowedPresent: Boolean,
  nestedLiveAllowed: Boolean,
  topLevelLiveAllowedPresent: Boolean,
  topLevelLiveAllowed: Boolean,
  legacyEnabledPresent: Boolean,
  legacyEnabled: Boolean,
  legacyIsEnabled: Boolean,
): Boolean = when {
  nestedLiveAllowedPresent -> nestedLiveAllowed
  topLevelLiveAllowedPresent -> topLevelLiveAllowed
  legacyEnabledPresent -> legacyEnabled
  else -> legacyIsEnabled
}

/**
 * Same precedence but with no legacy fallback; null means neither field was present.
 */
internal fun resolveExplicitAutoliveLiveAllowed(
  nestedLiveAllowedPresent: Boolean,
  nestedLiveAllowed: Boolean,
  topLevelLiveAllowedPresent: Boolean,
  topLevelLiveAllowed: Boolean,
): Boolean? = when {
  nestedLiveAllowedPresent -> nestedLiveAllowed
  topLevelLiveAllowedPresent -> topLevelLiveAllowed
  else -> null
}

/**
 * Needs the control mode to be manual, compared case-insensitively, plus a present and accepted
 * ordering; a null mode yields false.
 */
internal fun resolveManualPreflightAccepted(
  reportedControlMode: String?,
  orderingPresent: Boolean,
  orderingAccepted: Boolean,
): Boolean =
  reportedControlMode.equals("manual", ignoreCase = true) && orderingPresent &&
    orderingAccepted
