/*
 * Turns a capture duration, video length and frame rate into a frame count and the spacing between
 * captures, throwing IllegalArgumentException for out-of-range input.
 */
package com.solvivio.sixtyx.domain

object CaptureMath {
    fun schedule(captureDurationMs: Long, outputDurationMs: Long, fps: Int): CaptureSchedule {
        require(captureDurationMs in 1L..MediaLimits.MAX_CAPTURE_DURATION_MS) {
            "Choose a capture duration up to 99 hours"
        }
        require(outputDurationMs in 1L..MediaLimits.MAX_OUTPUT_DURATION_MS && fps in 1..120) {
            "Choose a video length up to 1 hour and a frame rate from 1 to 120 FPS"
        }
        // Integer division truncates, so 5_000 ms at 30 FPS gives 150 frames, while 1 ms at 30 FPS
        // gives 0, which is then raised to 2.
        val requestedFrames = outputDurationMs * fps / 1_000L
        val targetFrames = requestedFrames.coerceAtLeast(2L)
        require(targetFrames <= MediaLimits.MAX_SOURCES) {
            "Capture supports up to ${MediaLimits.MAX_SOURCES} frames; reduce video length or FPS"
        }
        return CaptureSchedule(
            targetFrameCount = targetFrames.toInt(),
            intervalNanos = captureDurationMs * 1_000_000L / targetFrames,
        )
    }
}
