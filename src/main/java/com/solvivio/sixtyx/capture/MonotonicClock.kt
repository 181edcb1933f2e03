/*
 * Single-method interface supplying a nanosecond timestamp, so it can be given as a lambda.
 */
package com.solvivio.sixtyx.capture

fun interface MonotonicClock {
    fun nowNanos(): Long
}
