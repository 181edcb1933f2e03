/*
 * Decides whether camera capture must stop when the app goes to the background. It combines
 * notification permission, the latest capture state and a pending-request flag, which are fed
 * through update and requestCapture.
 */
package com.solvivio.sixtyx.ui.camera

import com.solvivio.sixtyx.capture.CameraCaptureState

internal class CameraCaptureVisibilityState(
    private var notificationPermissionGranted: Boolean,
    private var captureState: CameraCaptureState
) {
    private var captureRequested = false

    fun update(
        notificationPermissionGranted: Boolean,
        captureState: CameraCaptureState
    ) {
        this.notificationPermissionGranted = notificationPermissionGranted
        this.captureState = captureState

        // A stopped or failed capture clears the pending request, so that request no longer forces
        // a stop.
        if (captureState is CameraCaptureState.Stopped || captureState is CameraCaptureState.Failed) {
            captureRequested = false
        }
    }

    fun updateNotificationPermission(granted: Boolean) {
        notificationPermissionGranted = granted
    }

    fun requestCapture(start: () -> Unit) {
        // The flag is set before start runs, so a check made during start already counts the
        // request.
        captureRequested = true
        start()
    }

    fun shouldStopWhenBackgrounded(): Boolean =
        !notificationPermissionGranted && (
            captureRequested ||
                captureState == CameraCaptureState.Preparing ||
                captureState is CameraCaptureState.Capturing
            )
}
