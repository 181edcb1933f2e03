/*
 * Holds how many frames to capture and the nanoseconds between captures.
 */
package com.solvivio.sixtyx.domain

data class CaptureSchedule(val targetFrameCount: Int, val intervalNanos: Long)
