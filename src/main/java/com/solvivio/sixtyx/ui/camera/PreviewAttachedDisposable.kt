package com.solvivio.sixtyx.ui.camera

import androidx.camera.core.Preview.SurfaceProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

class PreviewAttachedDisposable(
    private val previewAttachedDelegate: MutableState<Boolean>,
    private val previewSurfaceProviderDelegate: MutableState<SurfaceProvider?>,
    private val currentOnSurfaceProviderDelegate: State<(SurfaceProvider?) -> Unit>,
) : DisposableEffectResult {
    /**
     * Clears the attached flag and stored provider first, then tells the newest callback with
     * null, so listeners see already cleared state.
     */
    override fun dispose() {
        previewAttachedDelegate.value = false
        previewSurfaceProviderDelegate.value = null
        currentOnSurfaceProviderDelegate.value.invoke(null)
    }
}
