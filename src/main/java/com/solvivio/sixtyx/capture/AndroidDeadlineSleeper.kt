package com.solvivio.sixtyx.capture

import android.os.SystemClock
import kotlinx.coroutines.delay

internal class AndroidDeadlineSleeper(
    private val clock: MonotonicClock = MonotonicClock(SystemClock::elapsedRealtimeNanos),
) : DeadlineSleeper {
    override suspend fun sleepUntil(deadlineNanos: Long) {
        // Delays are whole milliseconds, so a second pass covers any time still left after the first.
        repeat(2) {
            val remainingNanos = deadlineNanos - clock.nowNanos()
            // Deadlines already reached return at once without suspending.
            if (remainingNanos <= 0) {
                return
            }

            // Remainders under one millisecond round down to zero, so the delay is at least 1 ms;
            // e.g. 2_500_000 ns sleeps 2 ms, then 1 ms.
            delay((remainingNanos / NANOS_PER_MILLISECOND).takeIf { it > 0L } ?: 1L)
        }
    }
}
