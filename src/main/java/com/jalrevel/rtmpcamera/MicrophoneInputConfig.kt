/*
 * Holds one microphone capture setup and compares two setups to decide whether the audio route
 * changed.
 */
package com.jalrevel.rtmpcamera

import android.media.AudioDeviceInfo

data class MicrophoneInputConfig(
    val device: AudioDeviceInfo?,
    val sampleRate: Int,
    val channelCount: Int,
    val audioSource: Int,
    val bluetooth: Boolean,
) {
    /**
     * Construction throws IllegalArgumentException for a non-positive sample rate or a channel
     * count other than 1 or 2.
     */
    init {
        require(sampleRate > 0)
        require(channelCount in 1..2)
    }

    /**
     * Devices are matched by id and type, so separate AudioDeviceInfo objects for one device count
     * as equal, and two null devices match. A null other never does.
     */
    fun sameRoute(other: MicrophoneInputConfig?): Boolean =
        other != null &&
            device?.id == other.device?.id &&
            device?.type == other.device?.type &&
            sampleRate == other.sampleRate &&
            channelCount == other.channelCount &&
            audioSource == other.audioSource &&
            bluetooth == other.bluetooth
}
