/*
 * Converts interleaved 16-bit PCM to little-endian bytes, changing the channel count and sample
 * rate as needed. When going to mono it keeps only the left channel, and mono input is copied into
 * both output channels. Equal rates take a straight per-frame copy. Otherwise each output frame is
 * linearly interpolated between two consecutive input frames. The fractional position and the last
 * input frame carry over between process calls, so a stream can be fed in chunks. Size the output
 * buffer with maxOutputBytes first, because process stops as soon as the buffer is full.
 */
package com.jalrevel.rtmpcamera

import kotlin.math.roundToInt

internal class Pcm16StreamResampler(
    inputSampleRate: Int,
    private val inputChannels: Int,
    outputSampleRate: Int,
    private val outputChannels: Int
) {
    private val sameSampleRate = inputSampleRate == outputSampleRate
    /**
     * Input frames consumed per output frame: 48000 to 44100 gives about 1.088, and 16000 to 48000
     * gives about 0.333.
     */
    private val inputFramesPerOutputFrame = inputSampleRate.toDouble() / outputSampleRate

    private var previousLeft = 0
    private var previousRight = 0
    private var hasPreviousFrame = false
    /**
     * Position of the next output frame between the previous input frame (0.0) and the current one
     * (1.0), kept across calls.
     */
    private var nextOutputPosition = 0.0

    init {
        require(inputSampleRate > 0 && outputSampleRate > 0)
        require(inputChannels in 1..2 && outputChannels in 1..2)
    }

    fun maxOutputBytes(inputSampleCount: Int): Int {
        val inputFrames = (inputSampleCount / inputChannels).coerceAtLeast(0)
        // The extra 4 frames cover output released by a position carried over from the previous
        // call. For example, 960 stereo samples at 48000 to 44100 give 480 frames, then 441
        // frames, then 445 frames, which is 1780 bytes for stereo output.
        val outputFrames = (inputFrames / inputFramesPerOutputFrame).toInt() + 4
        return outputFrames * outputChannels * BYTES_PER_SAMPLE
    }

    fun process(input: ShortArray, sampleCount: Int, output: ByteArray): Int {
        // Clamps a negative or oversized count. In stereo input, integer division drops a trailing
        // odd sample.
        val safeSampleCount = sampleCount.coerceIn(0, input.size)
        val inputFrames = safeSampleCount / inputChannels
        if (sameSampleRate) return copyFrames(input, inputFrames, output)

        var outputOffset = 0
        for (frame in 0 until inputFrames) {
            val sourceOffset = frame * inputChannels
            val currentLeft = input[sourceOffset].toInt()
            val currentRight = if (inputChannels == 2) {
                input[sourceOffset + 1].toInt()
            } else {
                currentLeft
            }
            // The first frame of the stream only primes the interpolation state and produces no
            // output itself.
            if (!hasPreviousFrame) {
                previousLeft = currentLeft
                previousRight = currentRight
                hasPreviousFrame = true
                continue
            }

            // Emit output frames linearly interpolated between the previous and current input frame.
            while (nextOutputPosition < 1.0) {
                // Returns the bytes written so far once a whole output frame no longer fits.
                if (outputOffset + outputChannels * BYTES_PER_SAMPLE > output.size) {
                    return outputOffset
                }
                val left = interpolate(previousLeft, currentLeft, nextOutputPosition)
                val right = interpolate(previousRight, currentRight, nextOutputPosition)
                outputOffset = writeSample(output, outputOffset, left)
                if (outputChannels == 2) {
                    outputOffset = writeSample(output, outputOffset, right)
                }
                nextOutputPosition += inputFramesPerOutputFrame
            }
            // Makes the position relative to the next input pair. With a step of 1.088, one frame
            // is emitted at 0.0 and the next interval starts at 0.088. With a step of 0.333, three
            // frames are emitted per input frame.
            nextOutputPosition -= 1.0
            previousLeft = currentLeft
            previousRight = currentRight
        }
        return outputOffset
    }

    private fun copyFrames(input: ShortArray, inputFrames: Int, output: ByteArray): Int {
        var outputOffset = 0
        for (frame in 0 until inputFrames) {
            if (outputOffset + outputChannels * BYTES_PER_SAMPLE > output.size) {
                return outputOffset
            }
            val sourceOffset = frame * inputChannels
            val left = input[sourceOffset].toInt()
            val right = if (inputChannels == 2) input[sourceOffset + 1].toInt() else left
            outputOffset = writeSample(output, outputOffset, left)
            if (outputChannels == 2) outputOffset = writeSample(output, outputOffset, right)
        }
        return outputOffset
    }

    /**
     * Rounds to the nearest integer and clamps to the signed 16-bit range.
     */
    private fun interpolate(start: Int, end: Int, position: Double): Int =
        (start + (end - start) * position).roundToInt()
            .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())

    /**
     * Writes the low byte first. The masked ushr keeps the two's-complement bits, so -1 is written
     * as FF FF.
     */
    private fun writeSample(output: ByteArray, offset: Int, sample: Int): Int {
        output[offset] = (sample and 0xFF).toByte()
        output[offset + 1] = ((sample ushr 8) and 0xFF).toByte()
        return offset + BYTES_PER_SAMPLE
    }

    private companion object {
        const val BYTES_PER_SAMPLE = 2
    }
}
