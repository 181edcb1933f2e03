package com.solvivio.sixtyx.app

import com.solvivio.sixtyx.ui.studio.StudioViewModel

internal class EnsureActiveDraftRef3(
    private val viewModel: StudioViewModel,
) : suspend () -> Unit {
    /**
     * Each call delegates to the view model's ensureActiveDraft, suspending until it returns.
     */
    override suspend fun invoke() {
        viewModel.ensureActiveDraft()
    }
}
