package com.solvivio.sixtyx.capture

import androidx.camera.core.Preview
import com.solvivio.sixtyx.domain.CaptureSchedule
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

interface CameraSessionController {
    val state: StateFlow<CameraCaptureState>
    // Null while the preview aspect ratio is unavailable.
    val previewAspectRatio: StateFlow<Float?> get() = unavailablePreviewAspectRatio

    fun setPreviewSurfaceProvider(provider: Preview.SurfaceProvider?)
    /**
     * Failures are reported through the Result rather than thrown.
     */
    suspend fun start(schedule: CaptureSchedule, lensFacing: Int): Result<Unit>
    fun stop()
    fun switchCamera()
}

// A single stable null StateFlow avoids allocating a new instance on every access.
private val unavailablePreviewAspectRatio = MutableStateFlow<Float?>(null).asStateFlow()

/**
 * Drafts may only change when no capture is preparing or running; Idle, Stopped and Failed all
 * permit it.
 */
internal val CameraCaptureState.permitsDraftMutation: Boolean
    get() = this != CameraCaptureState.Preparing && this !is CameraCaptureState.Capturing
