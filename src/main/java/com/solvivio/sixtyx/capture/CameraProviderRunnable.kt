package com.solvivio.sixtyx.capture

import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.CancellableContinuation

internal class CameraProviderRunnable(
    private val future: ListenableFuture<ProcessCameraProvider>,
    private val continuation: CancellableContinuation<ProcessCameraProvider>
) : Runnable {
    override fun run() {
        // Any exception from get(), including one from a cancelled future, is handed to the
        // waiting coroutine instead of escaping run().
        val result = runCatching { future.get() }
        // A coroutine that was already cancelled is not resumed.
        if (continuation.isActive) {
            continuation.resumeWith(result)
        }
    }
}
