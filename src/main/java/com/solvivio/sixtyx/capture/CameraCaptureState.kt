/*
 * Models the camera capture lifecycle as a closed set of states: idle, preparing, capturing with
 * frame counts and timing, stopped with a frame count, or failed with a code.
 */
package com.solvivio.sixtyx.capture

sealed interface CameraCaptureState {
    data object Idle : CameraCaptureState
    data object Preparing : CameraCaptureState
    data class Capturing(
        val completedFrames: Int,
        val targetFrames: Int,
        val nextFrameInMs: Long,
        val elapsedMs: Long,
        val remainingMs: Long = 0L,
        val effectiveIntervalMs: Long? = null,
        val intervalOverrunMs: Long = 0L
    ) : CameraCaptureState
    data class Stopped(val completedFrames: Int) : CameraCaptureState
    data class Failed(val code: String) : CameraCaptureState
}
