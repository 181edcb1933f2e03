package com.solvivio.sixtyx.capture

import com.solvivio.sixtyx.domain.CaptureSchedule

/**
 * Thin forwarder to startCapture with the same arguments.
 */
internal suspend fun CameraCaptureService.startCaptureWith(
    schedule: CaptureSchedule,
    lensFacing: Int
) = startCapture(schedule, lensFacing)
