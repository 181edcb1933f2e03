/*
 * Holds upper bounds for sources, dimensions, bitrates and durations, and checks frame sizes.
 */
package com.solvivio.sixtyx.domain

object MediaLimits {
    const val MAX_SOURCES = 10_000
    const val MAX_DIMENSION = 4_096
    const val MAX_VIDEO_BITRATE = 100_000_000
    const val MAX_AUDIO_BITRATE = 512_000
    const val MAX_CAPTURE_DURATION_MS = 99L * 60L * 60L * 1_000L
    const val MAX_OUTPUT_DURATION_MS = 60L * 60L * 1_000L

    /**
     * Both sides must be even and within 2..4_096, so 1080x1920 passes and 1081x1920 fails.
     */
    fun validDimensions(width: Int, height: Int): Boolean =
        width in 2..MAX_DIMENSION && height in 2..MAX_DIMENSION && width % 2 == 0 && height % 2 == 0
}
