/*
 * The score of one set, as a count for each of a and b.
 */
package com.jalrevel.rtmpcamera

data class OfflineSetScore(val a: Int, val b: Int)
