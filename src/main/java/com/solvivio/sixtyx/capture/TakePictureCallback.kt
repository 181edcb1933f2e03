package com.solvivio.sixtyx.capture

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation

/**
 * The callback either resumes the waiting coroutine or, once nobody waits, deletes the destination
 * file.
 */
class TakePictureCallback internal constructor(
    private val continuation: CancellableContinuation<Unit>,
    private val destination: File
) : ImageCapture.OnImageSavedCallback {
    override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
        if (continuation.isActive) {
            continuation.resume(Unit)
        } else {
            // Nobody is waiting for the picture anymore, so drop the file.
            destination.delete()
        }
    }

    override fun onError(exception: ImageCaptureException) {
        if (continuation.isActive) {
            continuation.resumeWithException(exception)
        } else {
            // A failed save after cancellation may leave a partial file, so it is removed too.
            destination.delete()
        }
    }
}
