package com.solvivio.sixtyx.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

@Composable
private fun ExportStoreDisposer(exportOwner: ScreenViewModelStoreOwner) {
    // Keyed on the owner, so replacing it clears the old store before a new effect starts.
    DisposableEffect(exportOwner) {
        onDispose {
            exportOwner.viewModelStore.clear()
        }
    }
}
