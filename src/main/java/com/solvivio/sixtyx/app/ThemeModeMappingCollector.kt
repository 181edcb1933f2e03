package com.solvivio.sixtyx.app

import com.solvivio.sixtyx.data.AppPreferences
import com.solvivio.sixtyx.ui.theme.ThemeMode

import kotlinx.coroutines.flow.FlowCollector

class ThemeModeMappingCollector(private val collector: FlowCollector<ThemeMode>) :
    FlowCollector<AppPreferences> {
    override suspend fun emit(value: AppPreferences) {
        // Stored preference values are converted here, so downstream collectors only ever see
        // ThemeMode.
        val mode = ThemeMode.fromStored(value.themeMode)
        collector.emit(mode)
    }
}
