package com.solvivio.sixtyx.ui.studio

import com.solvivio.sixtyx.domain.OutputSettings

// Fallback loader for the output settings of a fresh project: plain defaults.
internal val defaultOutputSettings: suspend () -> OutputSettings = {
    OutputSettings()
}
