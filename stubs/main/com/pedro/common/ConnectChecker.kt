/*
 * Stand-in for the streaming library's connection callback (com.pedro, not served by any registry
 * here): how an output tells its owner about its connection. Called on the output's own thread.
 */
package com.pedro.common

interface ConnectChecker {
    fun onConnectionStarted(url: String)

    fun onConnectionSuccess()

    fun onConnectionFailed(reason: String)

    /** The connection was lost after it had succeeded. */
    fun onDisconnect()
}
