package com.solvivio.sixtyx.app

import com.solvivio.sixtyx.data.AppPreferences
import com.solvivio.sixtyx.ui.theme.ThemeMode

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each preferences emission to a theme mode lazily, once per collect call on the source.
 */
class ThemeModeFlow(private val source: Flow<AppPreferences>) : Flow<ThemeMode> {
    override suspend fun collect(collector: FlowCollector<ThemeMode>) {
        source.collect(ThemeModeMappingCollector(collector))
    }
}
