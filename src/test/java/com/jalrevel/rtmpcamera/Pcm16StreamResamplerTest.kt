/*
 * Checks Pcm16StreamResampler on short inputs. convert sizes an output buffer with maxOutputBytes,
 * runs process, and decodes the number of bytes it returns back into samples.
 */
package com.jalrevel.rtmpcamera

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class Pcm16StreamResamplerTest {
    private fun convert(resampler: Pcm16StreamResampler, vararg input: Short): List<Short> {
        val out = ByteArray(resampler.maxOutputBytes(input.size))
        val length = resampler.process(input, input.size, out)
        // Little-endian 16-bit back to samples.
        return List(length / 2) { ((out[2 * it + 1].toInt() shl 8) or (out[2 * it].toInt() and 0xff)).toShort() }
    }

    @Test
    fun upsamplingInterpolatesAndCarriesStateAcrossCalls() {
        // Doubling the rate puts a midpoint after each input sample: 0, 50, 100, 150, 200, then
        // -50 between 200 and -300, and -300 itself is not yet output.
        val expected = shortArrayOf(0, 50, 100, 150, 200, -50)
        val whole = Pcm16StreamResampler(8_000, 1, 16_000, 1)
        assertArrayEquals(expected, convert(whole, 0, 100, 200, -300).toShortArray())
        val split = Pcm16StreamResampler(8_000, 1, 16_000, 1)
        // Splitting the input after two samples gives the same six samples, which shows the
        // interpolation state carries over from one call to the next.
        assertArrayEquals(expected, (convert(split, 0, 100) + convert(split, 200, -300)).toShortArray())
    }

    @Test
    fun downsamplingAndChannelRemix() {
        // 48 kHz stereo to 16 kHz mono keeps the left channel of every third frame.
        val stereo = ShortArray(4_800 * 2) { if (it % 2 == 0) (it / 2 * 10 % 30_000).toShort() else -1 }
        val mono = convert(Pcm16StreamResampler(48_000, 2, 16_000, 1), *stereo)
        assertEquals(1_600, mono.size)
        // These values are exact multiples of 30 because the right channel's -1 is dropped, not
        // averaged in.
        assertEquals(listOf<Short>(0, 30, 60, 90), mono.take(4))
        // Equal rates copy; mono to stereo doubles each sample.
        assertEquals(listOf<Short>(7, 7, -7, -7), convert(Pcm16StreamResampler(16_000, 1, 16_000, 2), 7, -7))
    }
}
