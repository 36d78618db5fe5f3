/*
 * An update is required only when the available version code is strictly higher.
 */
package com.jalrevel.rtmpcamera

internal fun isAppUpdateRequired(availableVersionCode: Int, currentVersionCode: Int): Boolean =
    availableVersionCode > currentVersionCode
