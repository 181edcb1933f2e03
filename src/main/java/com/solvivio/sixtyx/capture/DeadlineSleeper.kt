/*
 * Suspendable wait that the scheduler calls with an absolute nanosecond deadline before each
 * capture.
 */
package com.solvivio.sixtyx.capture

internal fun interface DeadlineSleeper {
    suspend fun sleepUntil(deadlineNanos: Long)
}
