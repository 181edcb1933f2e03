/*
 * Turns stored theme and output-default preferences into screen state and writes the user's
 * choices back. uiState maps the repository's preference flow into SettingsUiState, shared in
 * settingsScope. Each setter launches a coroutine that starts running at once on the caller's
 * thread. Default updates read the latest stored defaults and write a changed copy under one
 * mutex. applyDefaults passes the current stored defaults to a callback.
 */
package com.solvivio.sixtyx.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.solvivio.sixtyx.data.DefaultOutputSettings
import com.solvivio.sixtyx.data.OutputResolution
import com.solvivio.sixtyx.data.PreferencesRepository
import com.solvivio.sixtyx.domain.FramingMode
import com.solvivio.sixtyx.domain.OutputAspect
import com.solvivio.sixtyx.ui.theme.ThemeMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SettingsViewModel(
    private val preferences: PreferencesRepository,
    scope: CoroutineScope? = null,
) : ViewModel() {
    /**
     * A supplied scope replaces viewModelScope; with none, the work ends when the ViewModel is
     * cleared.
     */
    private val settingsScope = scope ?: viewModelScope

    // Serializes read-modify-write access to the stored preferences.
    private val preferenceMutex = Mutex()

    /**
     * Eagerly starts collecting when the ViewModel is built, so readers see the empty
     * SettingsUiState() until the first stored value arrives.
     */
    val uiState: StateFlow<SettingsUiState> = preferences
        .preferences
        .map { stored ->
            SettingsUiState(
                themeMode = ThemeMode.fromStored(stored.themeMode),
                outputDefaults = stored.outputDefaults,
            )
        }
        .stateIn(
            scope = settingsScope,
            started = SharingStarted.Eagerly,
            initialValue = SettingsUiState(),
        )

    fun selectTheme(mode: ThemeMode) {
        settingsScope.launch(start = CoroutineStart.UNDISPATCHED) {
            preferenceMutex.withLock {
                // Stores the enum name, which ThemeMode.fromStored reads back in uiState.
                preferences.setThemeMode(mode.name)
            }
        }
    }

    fun selectDefaultAspect(value: OutputAspect) {
        updateDefaults { it.copy(aspect = value) }
    }

    fun selectDefaultResolution(value: OutputResolution) {
        updateDefaults { it.copy(resolution = value) }
    }

    fun selectDefaultFps(value: Int) {
        updateDefaults { it.copy(fps = value) }
    }

    fun selectDefaultFraming(value: FramingMode) {
        updateDefaults { it.copy(framing = value) }
    }

    fun applyDefaults(action: (DefaultOutputSettings) -> Unit) {
        settingsScope.launch(start = CoroutineStart.UNDISPATCHED) {
            // Reading under the lock waits for any pending default update, so the callback sees
            // it; action itself runs after the lock is released.
            val defaults = preferenceMutex.withLock {
                preferences.preferences.first().outputDefaults
            }
            action(defaults)
        }
    }

    private fun updateDefaults(transform: (DefaultOutputSettings) -> DefaultOutputSettings) {
        settingsScope.launch(start = CoroutineStart.UNDISPATCHED) {
            preferenceMutex.withLock {
                // Without the lock, choosing aspect then fps quickly could let both read the same
                // old defaults, and the fps write would undo the aspect change.
                val current = preferences.preferences.first().outputDefaults
                preferences.setOutputDefaults(transform(current))
            }
        }
    }

    companion object {
        fun factory(
            preferences: PreferencesRepository,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // Throws IllegalArgumentException for an unrelated class, so the cast below holds.
                require(modelClass.isAssignableFrom(SettingsViewModel::class.java))
                return SettingsViewModel(preferences) as T
            }
        }
    }
}
