package com.solvivio.sixtyx.capture

import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.common.util.concurrent.ListenableFuture

internal class CameraProviderCancelHandler(
    private val future: ListenableFuture<ProcessCameraProvider>
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) = Unit.also {
        // Cancelling the waiting coroutine also cancels the pending provider future, interrupting
        // it if running.
        future.cancel(true)
    }
}
