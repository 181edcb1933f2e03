package com.solvivio.sixtyx.capture

import android.os.SystemClock
import com.solvivio.sixtyx.domain.CaptureSchedule
import com.solvivio.sixtyx.domain.DraftSnapshot
import kotlin.jvm.internal.Ref
import kotlin.math.max

internal suspend fun CameraCaptureService.onFrameCaptured(
    index: Int,
    draft: DraftSnapshot,
    firstFileIndex: Int,
    totalCaptureLatencyNanos: Ref.LongRef,
    startedAtNanos: Long,
    schedule: CaptureSchedule
) {
    val captureStartedAtNanos = SystemClock.elapsedRealtimeNanos()
    // Offset file numbering, e.g. firstFileIndex 10 and index 0 write file 10.
    captureFrame(draft.id, firstFileIndex + index)
    val nowNanos = SystemClock.elapsedRealtimeNanos()
    // Only the captureFrame duration counts; negative deltas clamp to zero, and overflow throws
    // instead of wrapping.
    totalCaptureLatencyNanos.element = Math.addExact(
        totalCaptureLatencyNanos.element,
        max(0L, nowNanos - captureStartedAtNanos)
    )
    // Incremented before timing, so the progress figures include this frame.
    completedFrames++
    val timing = captureProgressTiming(
        startedAtNanos,
        nowNanos,
        totalCaptureLatencyNanos.element,
        completedFrames,
        schedule.targetFrameCount,
        schedule.intervalNanos
    )
    mutableState.value = CameraCaptureState.Capturing(
        completedFrames,
        schedule.targetFrameCount,
        timing.nextFrameInMs,
        timing.elapsedMs,
        timing.remainingMs,
        timing.effectiveIntervalMs,
        timing.intervalOverrunMs
    )
    updateNotification(schedule.targetFrameCount)
}
