/*
 * Splits a total output duration across clips, evenly for images and in proportion to each input
 * length for videos. In both cases the last clip takes whatever remains, so the parts always sum
 * to the total. Null comes back when any part would be zero or a value would not fit in a Long.
 */
package com.solvivio.sixtyx.domain

import java.math.BigInteger

object ClipDurationAllocator {
    fun allocateImages(sourceCount: Int, outputDurationMs: Long): List<Long>? {
        if (sourceCount <= 0 || outputDurationMs <= 0L) return null

        val each = outputDurationMs / sourceCount
        if (each <= 0L) return null
        // With 1_000 ms over 3 images, each gets 333 and the last gets 334.
        return List(sourceCount) { index ->
            if (index == sourceCount - 1) outputDurationMs - each * index else each
        }
    }

    fun allocateVideos(inputDurationsMs: List<Long>, outputDurationMs: Long): VideoDurationAllocation? {
        if (inputDurationsMs.isEmpty() || inputDurationsMs.any { it <= 0L } || outputDurationMs <= 0L) {
            return null
        }
        var inputDurationMs = 0L
        for (duration in inputDurationsMs) {
            // The check runs before each addition, so a total too large for a Long yields null
            // instead of wrapping.
            if (inputDurationMs > Long.MAX_VALUE - duration) return null
            inputDurationMs += duration
        }
        var assigned = 0L
        val outputDurations = inputDurationsMs.mapIndexed { index, duration ->
            val value = if (index == inputDurationsMs.lastIndex) {
                outputDurationMs - assigned
            } else {
                // BigInteger keeps the product from overflowing, and the quotient is floored, with
                // the leftover going to the last clip.
                val scaled = BigInteger.valueOf(duration)
                    .multiply(BigInteger.valueOf(outputDurationMs))
                    .divide(BigInteger.valueOf(inputDurationMs))
                if (scaled > LONG_MAX_AS_BIG_INTEGER) return null
                scaled.toLong()
            }
            if (value <= 0L) return null
            assigned += value
            value
        }
        check(assigned == outputDurationMs)

        return VideoDurationAllocation(inputDurationMs, outputDurations)
    }

    private val LONG_MAX_AS_BIG_INTEGER = BigInteger.valueOf(Long.MAX_VALUE)
}
