/*
 * Paces a fixed number of frame captures against deadlines computed from one start time, and
 * derives progress figures from elapsed time and summed capture latency. run waits for each
 * frame's deadline, start plus index times interval, through the sleeper and then invokes capture.
 * keepRunning is checked before and after each wait, so a stop request ends the run without a
 * further capture. captureProgressTiming uses the same deadline formula for the next frame and
 * rounds durations up to whole milliseconds.
 */
package com.solvivio.sixtyx.capture

import com.solvivio.sixtyx.domain.CaptureSchedule
import kotlin.math.max

internal const val NANOS_PER_MILLISECOND = 1_000_000L

/**
 * Runs a bounded, cancellable schedule against absolute monotonic deadlines.
 *
 * A slow capture delays only its successor; the target deadline is never shifted later.
 * Every run issues exactly [CaptureSchedule.targetFrameCount] captures unless the caller stops
 * it earlier with [keepRunning].
 */
internal class FrameCaptureScheduler(
    private val clock: MonotonicClock,
    private val sleeper: DeadlineSleeper
) {
    suspend fun run(
        schedule: CaptureSchedule,
        keepRunning: () -> Boolean = { true },
        startedAtNanos: Long = clock.nowNanos(),
        capture: suspend (frameIndex: Int) -> Unit
    ): Int {
        require(schedule.targetFrameCount >= 0) { "Target frame count must not be negative" }
        require(schedule.intervalNanos >= 0L) { "Capture interval must not be negative" }

        // Computes the last frame's deadline up front, so an overflowing schedule throws
        // ArithmeticException before any capture runs.
        if (schedule.targetFrameCount > 0) {
            // A duration too large to return as a monotonic deadline is not executable.
            captureDeadline(startedAtNanos, schedule.targetFrameCount - 1, schedule.intervalNanos)
        }

        var completed = 0
        for (frameIndex in 0 until schedule.targetFrameCount) {
            if (!keepRunning()) {
                return completed
            }
            val deadline = captureDeadline(
                startedAtNanos,
                frameIndex,
                schedule.intervalNanos
            )
            sleeper.sleepUntil(deadline)
            // A stop arriving during the wait returns without capturing, so the result counts only
            // frames actually captured.
            if (!keepRunning()) {
                break
            }
            capture(frameIndex)
            completed += 1
        }
        return completed
    }
}

internal fun captureProgressTiming(
    startedAtNanos: Long,
    nowNanos: Long,
    totalCaptureLatencyNanos: Long,
    completedFrames: Int,
    targetFrames: Int,
    intervalNanos: Long,
): CaptureProgressTiming {
    require(completedFrames > 0) { "Progress requires a completed frame" }
    require(targetFrames >= completedFrames) { "Completed frames exceed the target" }
    require(totalCaptureLatencyNanos >= 0L) { "Capture latency must not be negative" }
    require(intervalNanos >= 0L) { "Capture interval must not be negative" }
    val averageCaptureLatencyNanos = totalCaptureLatencyNanos / completedFrames
    // Frames cannot be paced faster than the camera actually delivers them.
    val pacedIntervalNanos = max(intervalNanos, averageCaptureLatencyNanos)
    val remainingFrames = targetFrames - completedFrames
    // Example: 3 frames left, a 1 s interval and a 1.5 s average latency give 4.5 s remaining;
    // overflow throws.
    val remainingNanos = Math.multiplyExact(remainingFrames.toLong(), pacedIntervalNanos)
    val nextFrameNanos = if (remainingFrames > 0) {
        // Measured from the fixed deadline rather than from now plus one interval, so it goes
        // negative when capture runs late, and the ceiling helper then reports 0.
        captureDeadline(startedAtNanos, completedFrames, intervalNanos) - nowNanos
    } else {
        0L
    }
    return CaptureProgressTiming(
        nanosToMillisecondsCeiling(nextFrameNanos),
        max(0L, nowNanos - startedAtNanos) / NANOS_PER_MILLISECOND,
        nanosToMillisecondsCeiling(remainingNanos),
        nanosToMillisecondsCeiling(pacedIntervalNanos),
        nanosToMillisecondsCeiling(max(0L, averageCaptureLatencyNanos - intervalNanos)),
    )
}

internal fun captureDeadline(startedAtNanos: Long, index: Int, intervalNanos: Long): Long =
    Math.addExact(startedAtNanos, Math.multiplyExact(index.toLong(), intervalNanos))

internal fun nanosToMillisecondsCeiling(nanos: Long): Long {
    val nonNegativeNanos = max(0L, nanos)
    // Rounds up: 1,000,001 ns gives 1 ms plus 1, which is 2 ms, while negative input yields 0.
    return (nonNegativeNanos / NANOS_PER_MILLISECOND) + if (nonNegativeNanos % NANOS_PER_MILLISECOND != 0L) 1L else 0L
}
