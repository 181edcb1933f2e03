/*
 * Builds the studio view model for the lifecycle library, passing its collaborators and a suspend
 * loader for default output settings. Each time the loader runs, it takes the first value the
 * preferences flow emits and applies the stored output defaults over a fresh OutputSettings.
 */
package com.solvivio.sixtyx.ui.studio

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.solvivio.sixtyx.capture.CameraSessionController
import com.solvivio.sixtyx.data.DraftRepository
import com.solvivio.sixtyx.data.PreferencesRepository
import com.solvivio.sixtyx.domain.OutputSettings
import com.solvivio.sixtyx.media.MediaInspector
import com.solvivio.sixtyx.media.UriAccessManager
import kotlinx.coroutines.flow.first

/**
 * The cast on the return is unchecked; the require check guards it.
 */
@Suppress("UNCHECKED_CAST")
class StudioViewModelFactory(
    private val drafts: DraftRepository,
    private val inspector: MediaInspector,
    private val uriAccess: UriAccessManager,
    private val cameraSession: CameraSessionController,
    private val preferences: PreferencesRepository,
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Accepts StudioViewModel or any supertype, such as ViewModel itself; any other class
        // throws IllegalArgumentException naming it.
        require(modelClass.isAssignableFrom(StudioViewModel::class.java)) {
            "Unknown ViewModel class: ${modelClass.name}"
        }
        return StudioViewModel(
            drafts = drafts,
            inspector = inspector,
            uriAccess = uriAccess,
            cameraSession = cameraSession,
            defaultSettings = {
                // The user's stored output defaults applied over the plain defaults.
                val appPreferences = preferences.preferences.first()
                appPreferences.outputDefaults.applyTo(OutputSettings())
            },
        ) as T
    }
}
