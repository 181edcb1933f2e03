/*
 * Holds millisecond progress figures that captureProgressTiming derives from nanosecond scheduler
 * timings.
 */
package com.solvivio.sixtyx.capture

internal data class CaptureProgressTiming(
    val nextFrameInMs: Long,
    val elapsedMs: Long,
    val remainingMs: Long,
    val effectiveIntervalMs: Long,
    val intervalOverrunMs: Long
)
