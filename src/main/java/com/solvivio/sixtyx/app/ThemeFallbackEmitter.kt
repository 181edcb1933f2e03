package com.solvivio.sixtyx.app

import com.solvivio.sixtyx.ui.theme.ThemeMode

import kotlinx.coroutines.flow.FlowCollector

/**
 * The cause is ignored; any error falls back to following the system theme.
 */
private suspend fun FlowCollector<ThemeMode>.emitSystemThemeOnError(cause: Throwable) {
    emit(ThemeMode.SYSTEM)
}
