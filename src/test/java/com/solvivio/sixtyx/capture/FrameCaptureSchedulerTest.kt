/*
 * Tests FrameCaptureScheduler with a fake clock and sleeper: the sleeper records each deadline and
 * moves now forward to it, so no real time passes. The tests also cover captureProgressTiming and
 * nextCaptureFrameIndex.
 */
package com.solvivio.sixtyx.capture

import com.solvivio.sixtyx.domain.CaptureSchedule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class FrameCaptureSchedulerTest {
    private var now = 1_000L
    private val sleeps = mutableListOf<Long>()
    private val scheduler = FrameCaptureScheduler(
        clock = { now },
        sleeper = { deadline -> sleeps += deadline; now = maxOf(now, deadline) },
    )

    @Test
    fun sleepsUntilEachFrameDeadlineAndALateFrameDoesNotShiftLaterOnes() = runBlocking {
        val capturedAt = mutableListOf<Long>()
        val completed = scheduler.run(CaptureSchedule(3, 100L)) { index ->
            capturedAt += now
            // Frame 0 takes 150 ticks, so the clock reads 1,150 when frame 1's deadline of 1,100
            // is requested. Frame 1 is captured at once at 1,150, and frame 2 still waits for
            // 1,200, because deadlines are start + index × interval.
            if (index == 0) now += 150L
        }
        assertEquals(3, completed)
        assertEquals(listOf(1_000L, 1_100L, 1_200L), sleeps)
        assertEquals(listOf(1_000L, 1_150L, 1_200L), capturedAt)
    }

    @Test
    fun stopAfterAWaitSkipsTheFrame() = runBlocking {
        var frames = 0
        // keepRunning is checked after each wait. It is true after the first sleep, so frame 0 is
        // captured, and false after the second, so frame 1 is skipped and the run ends with 1.
        val completed = scheduler.run(CaptureSchedule(5, 100L), keepRunning = { sleeps.size < 2 }) { frames++ }
        assertEquals(1, completed)
        assertEquals(1, frames)
    }

    @Test
    fun overflowingScheduleIsRejectedBeforeAnyFrame() {
        assertThrows(ArithmeticException::class.java) {
            // Three intervals of Long.MAX_VALUE overflow, and the exception is thrown before the
            // frame block, which would raise "captured", can run.
            runBlocking { scheduler.run(CaptureSchedule(3, Long.MAX_VALUE)) { error("captured") } }
        }
    }

    @Test
    fun progressIsPacedBySlowCaptures() {
        // Two frames took 300 ms in all against a 100 ms interval: 3 frames left at 150 ms each.
        val timing = captureProgressTiming(0L, 250_000_000L, 300_000_000L, 2, 5, 100_000_000L)
        assertEquals(CaptureProgressTiming(0L, 250L, 450L, 150L, 50L), timing)
    }

    @Test
    fun nextFrameIndexFollowsSourcesAndFramesOnDiskIncludingPartialOnes() {
        val files = sequenceOf("5.jpg", "7.jpg.partial", "9.png", "notes.txt")
        // Both 5.jpg and 7.jpg.partial count, while 9.png and notes.txt are ignored. The next
        // index is therefore max(3, 7 + 1) = 8, a minimum of 12 wins over 8, and with no files the
        // minimum is returned.
        assertEquals(8, nextCaptureFrameIndex(minimumIndex = 3, existingFileNames = files))
        assertEquals(12, nextCaptureFrameIndex(minimumIndex = 12, existingFileNames = files))
        assertEquals(0, nextCaptureFrameIndex(minimumIndex = 0, existingFileNames = emptySequence()))
        assertThrows(IllegalArgumentException::class.java) { nextCaptureFrameIndex(-1, emptySequence()) }
    }
}
