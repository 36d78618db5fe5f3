package com.jalrevel.rtmpcamera

/**
 * Result of a channel update: no action, open a new socket, swap the existing one, or close.
 */
internal enum class AutoliveRealtimeChannelUpdate { NONE, OPEN, REPLACE, CLOSE }
