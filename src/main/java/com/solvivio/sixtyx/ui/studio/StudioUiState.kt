package com.solvivio.sixtyx.ui.studio

import com.solvivio.sixtyx.domain.OutputSettings
import com.solvivio.sixtyx.domain.SourceItem
import com.solvivio.sixtyx.domain.SourceMode

/**
 * Screen state for the studio; a fresh instance starts in camera mode with no sources, default
 * settings and nothing busy.
 */
data class StudioUiState(
    val mode: SourceMode = SourceMode.CAMERA,
    val sources: List<SourceItem> = emptyList(),
    val settings: OutputSettings = OutputSettings(),
    val soundtrackName: String? = null,
    val isBusy: Boolean = false,
    val message: String? = null,
)
