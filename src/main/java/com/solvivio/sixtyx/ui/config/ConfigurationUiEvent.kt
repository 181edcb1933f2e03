/*
 * Events raised by the configuration UI; OpenPremium is the only one.
 */
package com.solvivio.sixtyx.ui.config

sealed interface ConfigurationUiEvent {
    data object OpenPremium : ConfigurationUiEvent
}
