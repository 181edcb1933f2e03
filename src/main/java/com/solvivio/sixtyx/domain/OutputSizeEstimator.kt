/*
 * Estimates output size in bytes from the duration and the combined video and audio bitrate, adds
 * one twentieth as overhead, and clamps the result to the Long range.
 */
package com.solvivio.sixtyx.domain

import java.math.BigInteger

object OutputSizeEstimator {
    fun estimateBytes(durationMs: Long, videoBitrate: Int, audioBitrate: Int): Long {
        // Bitrate times milliseconds divided by 8_000 gives bytes, so 5_000 ms at 8_128_000 gives
        // 5_080_000, and overhead adds 254_000.
        val baseBytes = BigInteger.valueOf(durationMs)
            .multiply(BigInteger.valueOf(videoBitrate.toLong() + audioBitrate))
            .divide(BITS_PER_BYTE_MILLISECOND)
        val estimatedBytes = baseBytes.add(baseBytes.divide(OVERHEAD_DIVISOR))
        return when {
            estimatedBytes > LONG_MAX -> Long.MAX_VALUE
            estimatedBytes < LONG_MIN -> Long.MIN_VALUE
            else -> estimatedBytes.toLong()
        }
    }

    private val BITS_PER_BYTE_MILLISECOND = BigInteger.valueOf(8_000)
    private val OVERHEAD_DIVISOR = BigInteger.valueOf(20)
    private val LONG_MAX = BigInteger.valueOf(Long.MAX_VALUE)
    private val LONG_MIN = BigInteger.valueOf(Long.MIN_VALUE)
}
