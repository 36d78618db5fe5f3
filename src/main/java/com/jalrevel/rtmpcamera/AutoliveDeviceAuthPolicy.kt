/*
 * Drops the stored pairing only on an HTTP 401 carrying the token-invalid or device-revoked code;
 * other statuses or codes keep it.
 */
package com.jalrevel.rtmpcamera

internal object AutoliveDeviceAuthPolicy {
  private const val DEVICE_REVOKED = "AUTOLIVE_DEVICE_REVOKED"
  private const val TOKEN_INVALID = "AUTOLIVE_DEVICE_TOKEN_INVALID"

  fun shouldClearPairing(httpCode: Int, errorCode: String?): Boolean =
    httpCode == 401 &&
      (errorCode == TOKEN_INVALID ||
        errorCode == DEVICE_REVOKED)
}
