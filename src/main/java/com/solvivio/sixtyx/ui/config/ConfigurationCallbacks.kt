/*
 * Bundles the configuration callbacks: updateSettings receives an OutputSettings transform, and
 * openPremium sends OpenPremium through onEvent.
 */
package com.solvivio.sixtyx.ui.config

import com.solvivio.sixtyx.domain.OutputSettings

data class ConfigurationCallbacks(
    val updateSettings: (transform: (OutputSettings) -> OutputSettings) -> Unit,
    val onEvent: (ConfigurationUiEvent) -> Unit,
) {
    fun openPremium() = onEvent(ConfigurationUiEvent.OpenPremium)
}
