package com.solvivio.sixtyx.app

import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.solvivio.sixtyx.SixtyXApplication
import com.solvivio.sixtyx.data.AppPreferences
import com.solvivio.sixtyx.ui.theme.SixtyXTheme
import com.solvivio.sixtyx.ui.theme.ThemeMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

@Composable
fun SixtyXApp(startingWindowExited: Boolean) {
    // Throws if the composition is not hosted by a ComponentActivity.
    val activity = requireNotNull(LocalActivity.current as? ComponentActivity)
    val application = activity.application as SixtyXApplication
    // Keyed on application so the same suspend block is reused across recompositions and the gate
    // sees a stable lambda.
    val recoverStartup = remember(application) {
        suspend {
            // mapCatching turns an exception thrown while building StartupRecovery into a failed
            // Result.
            application.container.exportCoordinator.resumePendingDiscards(application.container.capturedFrameStore)
                .mapCatching { deferredDiscardCount ->
                    StartupRecovery(
                        deferredDiscardCount = deferredDiscardCount,
                        recoverableExport = if (deferredDiscardCount == 0) {
                            application.container.exportCoordinator.recoverableExport()
                        } else {
                            null
                        }
                    )
                }
        }
    }

    PersistedThemeGate(application.container.preferencesRepository.preferences) { themeMode ->
        SixtyXTheme(
            themeMode = themeMode,
            launchedFromStartingWindow = startingWindowExited
        ) {
            // Run startup recovery before showing the app content.
            StartupRecoveryGate(recoverStartup) { startupRecovery ->
                RecoveredSixtyXApp(activity, application, startupRecovery)
            }
        }
    }
}

@Composable
fun PersistedThemeGate(
    preferences: Flow<AppPreferences>,
    content: @Composable (ThemeMode) -> Unit
) {
    // Stays null until the flow's first value arrives, so nothing is composed before the stored
    // theme is known; this avoids a flash of a default theme.
    var themeMode by remember(preferences) { mutableStateOf<ThemeMode?>(null) }

    LaunchedEffect(preferences) {
        preferences.map { it.themeMode }
            // Fall back to the first theme mode when preferences can't be read.
            .catch { emit(ThemeMode.entries.first()) }
            .collect { themeMode = it }
    }

    // Content is skipped entirely while themeMode is null, which includes a preferences flow that
    // never emits.
    themeMode?.let { content(it) }
}
