package com.solvivio.sixtyx.app

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.ViewModelProvider
import com.solvivio.sixtyx.SixtyXApplication
import com.solvivio.sixtyx.ui.studio.StudioViewModel
import com.solvivio.sixtyx.ui.studio.StudioViewModelFactory
import kotlin.Result

@Composable
internal fun DraftReadinessGate(
    prepare: suspend () -> Result<Unit>,
    content: @Composable () -> Unit,
) {
    StartupRecoveryGate(recover = prepare) {
        content()
    }
}

internal suspend fun awaitDraftReadinessBeforeStudio(
    studioViewModel: StudioViewModel,
    showStudio: () -> Unit,
) {
    // The studio is shown only after ensureActiveDraft returns; if it throws, showStudio is never
    // called.
    studioViewModel.ensureActiveDraft()
    showStudio()
}

@Composable
private fun RecoveryContent() {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator()
    }
}

@Composable
private fun RecoveredSixtyXApp(
    activity: ComponentActivity,
    application: SixtyXApplication,
    recovery: StartupRecovery,
) {
    // Keyed on application so the factory is rebuilt only if the application instance changes.
    val factory = remember(application) {
        StudioViewModelFactory(
            repository = application.container.draftRepository,
            mediaInspector = application.container.mediaInspector,
            uriAccessManager = application.container.uriAccessManager,
            cameraSessionController = application.container.cameraSessionController,
            preferencesRepository = application.container.preferencesRepository,
        )
    }
    // ViewModelProvider scoped to the activity returns the same StudioViewModel across
    // recompositions and configuration changes; factory only matters on first creation.
    val studioViewModel = remember(activity, factory) {
        ViewModelProvider(activity, factory)[StudioViewModel::class.java]
    }
    // Failures while preparing the draft are handed to the gate as a failed Result.
    val prepareDraft: suspend () -> Result<Unit> = remember(studioViewModel) {
        suspend {
            // runCatching turns any exception from ensureActiveDraft into a failed Result instead
            // of letting it escape the gate's coroutine.
            runCatching { studioViewModel.ensureActiveDraft() }
        }
    }
    DraftReadinessGate(prepare = prepareDraft) {
        DraftReadySixtyXApp(
            activity = activity,
            application = application,
            recovery = recovery,
            studioViewModel = studioViewModel,
        )
    }
}
