package com.solvivio.sixtyx.app

import com.solvivio.sixtyx.data.DefaultOutputSettings
import com.solvivio.sixtyx.domain.OutputSettings

/**
 * Adapts the default output settings to a plain function so callers depend only on the function
 * type.
 */
internal class ApplyOutputSettings(
    private val defaults: DefaultOutputSettings,
) : (OutputSettings) -> OutputSettings {
    override fun invoke(settings: OutputSettings): OutputSettings {
        return defaults.applyTo(settings)
    }
}
