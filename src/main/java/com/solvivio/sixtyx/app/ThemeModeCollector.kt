package com.solvivio.sixtyx.app

import androidx.compose.runtime.MutableState

import com.solvivio.sixtyx.ui.theme.ThemeMode

import kotlinx.coroutines.flow.FlowCollector

/**
 * Writes each emitted mode straight into Compose state, so the latest value wins.
 */
private class ThemeModeCollector(private val themeMode: MutableState<ThemeMode>) :
    FlowCollector<ThemeMode> {
    override suspend fun emit(value: ThemeMode) {
        themeMode.value = value
    }
}
