/*
 * Holds the settings screen's state: a theme mode, dark by default, plus default output settings.
 */
package com.solvivio.sixtyx.ui.settings

import com.solvivio.sixtyx.data.DefaultOutputSettings
import com.solvivio.sixtyx.ui.theme.ThemeMode

data class SettingsUiState(
    val themeMode: ThemeMode = ThemeMode.DARK,
    val outputDefaults: DefaultOutputSettings = DefaultOutputSettings(),
)
