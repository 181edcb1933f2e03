package com.solvivio.sixtyx.capture

import android.os.SystemClock
import com.solvivio.sixtyx.domain.CaptureSchedule
import com.solvivio.sixtyx.domain.DraftSnapshot
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.isActive

internal suspend fun CameraCaptureService.runCapture(
    schedule: CaptureSchedule,
    startedAtNanos: Long,
    draft: DraftSnapshot,
    firstFileIndex: Int,
    totalCaptureLatencyNanos: Ref.LongRef
) {
    try {
        // Captured here so the scheduler polls this coroutine's cancellation.
        val captureContext = coroutineContext
        FrameCaptureScheduler(
            clock = object : MonotonicClock {
                override fun nowNanos(): Long = SystemClock.elapsedRealtimeNanos()
            },
            sleeper = AndroidDeadlineSleeper()
        ).run(schedule, { captureContext.isActive }, startedAtNanos) { index ->
            onFrameCaptured(index, draft, firstFileIndex, totalCaptureLatencyNanos, startedAtNanos, schedule)
        }
        mutableState.value = CameraCaptureState.Stopped(completedFrames)
    } catch (cause: CancellationException) {
        // Cancellation is reported as a stop, then rethrown so it keeps propagating.
        mutableState.value = CameraCaptureState.Stopped(completedFrames)
        throw cause
    } catch (cause: Throwable) {
        // Failures are reported through the state instead of being rethrown.
        mutableState.value = CameraCaptureState.Failed(cameraErrorCode(cause))
    } finally {
        // Runs on success, cancellation and failure alike, so the service never stays in the
        // foreground.
        finishForeground()
        stopSelf()
    }
}
