package com.solvivio.sixtyx.ui.camera

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

class CurrentOnCaptureReadyDisposable(
    private val currentOnCaptureReadyDelegate: State<((() -> Unit)?) -> Unit>,
) : DisposableEffectResult {
    /**
     * Reads the latest callback at dispose time and passes null to signal no capture.
     */
    override fun dispose() {
        currentOnCaptureReadyDelegate.value.invoke(null)
    }
}
