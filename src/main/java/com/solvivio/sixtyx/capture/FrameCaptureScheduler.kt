package com.solvivio.sixtyx.capture

import com.solvivio.sixtyx.domain.CaptureSchedule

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

        // Computing the last deadline up front rejects an overflowing schedule before any frame is
        // captured.
        if (schedule.targetFrameCount > 0) {
            // A duration too large to return as a monotonic deadline is not executable.
            captureDeadline(startedAtNanos, schedule.targetFrameCount - 1, schedule.intervalNanos)
        }

        var completed = 0
        for (frameIndex in 0 until schedule.targetFrameCount) {
            // Checked before sleeping so a stop skips the wait entirely.
            if (!keepRunning()) {
                return completed
            }
            val deadline = captureDeadline(
                startedAtNanos,
                frameIndex,
                schedule.intervalNanos
            )
            sleeper.sleepUntil(deadline)
            // Checked again after the sleep so a stop during the wait prevents one more capture.
            if (!keepRunning()) {
                break
            }
            capture(frameIndex)
            // Counts only captures that returned; an exception from capture propagates and ends
            // the run.
            completed += 1
        }
        return completed
    }
}
