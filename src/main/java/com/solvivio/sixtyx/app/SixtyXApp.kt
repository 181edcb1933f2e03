/*
 * Builds the app's root UI and holds the screen to show behind three gates that run in order: a
 * persisted theme, startup recovery of pending discards or an unfinished export, and preparation
 * of an active draft. Only after all three pass does DraftReadySixtyXApp pick a screen from a
 * saved Destination, plus a saved job id and output path for the export and result screens. Until
 * the recovery's navigation is adopted, those three values come from the recovery result instead
 * of the saved state. The export and result screens keep view models in per-job stores that are
 * cleared when the screen leaves. The result actions reset the shared navigation state through
 * small helper writers.
 */
package com.solvivio.sixtyx.app

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.solvivio.sixtyx.BuildConfig
import com.solvivio.sixtyx.R
import com.solvivio.sixtyx.SixtyXApplication
import com.solvivio.sixtyx.capture.permitsDraftMutation
import com.solvivio.sixtyx.data.AppPreferences
import com.solvivio.sixtyx.data.ExportJobEntity
import com.solvivio.sixtyx.data.ExportState
import com.solvivio.sixtyx.domain.Entitlement
import com.solvivio.sixtyx.media.MediaProcessingService
import com.solvivio.sixtyx.ui.about.AboutScreen
import com.solvivio.sixtyx.ui.about.OpenSourceLicensesScreen
import com.solvivio.sixtyx.ui.about.PrivacyPolicyScreen
import com.solvivio.sixtyx.ui.about.supportEmailIntent
import com.solvivio.sixtyx.ui.export.ExportScreen
import com.solvivio.sixtyx.ui.export.ExportUiState
import com.solvivio.sixtyx.ui.export.ExportViewModel
import com.solvivio.sixtyx.ui.premium.PremiumScreen
import com.solvivio.sixtyx.ui.premium.PremiumViewModel
import com.solvivio.sixtyx.ui.result.ResultPhase
import com.solvivio.sixtyx.ui.result.ResultScreen
import com.solvivio.sixtyx.ui.result.ResultViewModel
import com.solvivio.sixtyx.ui.review.ReviewScreen
import com.solvivio.sixtyx.ui.review.ReviewViewModel
import com.solvivio.sixtyx.ui.settings.SettingsScreen
import com.solvivio.sixtyx.ui.settings.SettingsViewModel
import com.solvivio.sixtyx.ui.studio.StudioScreen
import com.solvivio.sixtyx.ui.studio.StudioViewModel
import com.solvivio.sixtyx.ui.studio.StudioViewModelFactory
import com.solvivio.sixtyx.ui.theme.SixtyXTheme
import com.solvivio.sixtyx.ui.theme.ThemeMode
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map

@Composable
fun SixtyXApp(startingWindowExited: Boolean) {
    // Throws when hosted outside a ComponentActivity; the activity is needed as the view model
    // owner and to start services and activities.
    val activity = requireNotNull(LocalActivity.current as? ComponentActivity)
    val application = activity.application as SixtyXApplication
    // Keyed on the application, so recompositions keep the same lambda.
    val recoverStartup = remember(application) {
        suspend {
            // mapCatching turns a throw while building StartupRecovery, including from
            // recoverableExport, into a failed Result, which the gate shows as the retry prompt.
            application.container.exportCoordinator.resumePendingDiscards(application.container.capturedFrameStore)
                .mapCatching { deferredDiscardCount ->
                    StartupRecovery(
                        discardedDrafts = deferredDiscardCount,
                        recoverableExport = if (deferredDiscardCount == 0) {
                            // An export is looked up only when no drafts were discarded. For
                            // example, a count of 2 yields a null export, and destinationAfter
                            // then returns STUDIO.
                            application.container.exportCoordinator.recoverableExport()
                        } else {
                            null
                        }
                    )
                }
        }
    }

    // The app content is not composed at all until the first theme value arrives.
    PersistedThemeGate(application.container.preferencesRepository.preferences) { themeMode ->
        SixtyXTheme(
            themeMode = themeMode,
            startingWindowExited = startingWindowExited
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
    // Null means no theme has been read yet; a different preferences flow starts again from null.
    var themeMode by remember(preferences) { mutableStateOf<ThemeMode?>(null) }

    LaunchedEffect(preferences) {
        // If reading fails, catch emits the fallback once and collection then ends, so later
        // preference changes are not seen in that case.
        preferences.map { ThemeMode.fromStored(it.themeMode) }
            // Fall back to the first theme mode when preferences can't be read.
            .catch { emit(ThemeMode.entries.first()) }
            .collect { themeMode = it }
    }

    // While the theme is null nothing is drawn, so the screen stays empty until the first
    // emission.
    themeMode?.let { content(it) }
}

/**
 * Result of startup recovery: how many deferred draft discards were resumed, and the export to
 * return to, if any.
 */
private data class StartupRecovery(
    val discardedDrafts: Int,
    val recoverableExport: ExportJobEntity?,
) {
    // Discarded drafts and pending exports take priority; otherwise only restorable screens are kept.
    fun destinationAfter(restored: Destination): Destination =
        when {
            // Any discarded draft sends the user to the studio regardless of the export or the
            // restored screen.
            discardedDrafts > 0 -> Destination.STUDIO
            // Both queued and running exports reopen the progress screen so the job can be watched
            // or started again.
            recoverableExport?.state == ExportState.QUEUED -> Destination.EXPORT
            recoverableExport?.state == ExportState.RUNNING -> Destination.EXPORT
            // A finished export reopens the result screen, using the job's id and completed path.
            recoverableExport?.state == ExportState.SUCCEEDED -> Destination.RESULT
            // Only screens that need no job data are restored. A restored EXPORT, RESULT or
            // RECOVERY with no matching export falls to STUDIO; REVIEW with no export stays
            // REVIEW.
            restored == Destination.STUDIO ||
                restored == Destination.REVIEW ||
                restored == Destination.PREMIUM ||
                restored == Destination.SETTINGS ||
                restored == Destination.ABOUT ||
                restored == Destination.PRIVACY ||
                restored == Destination.LICENSES -> restored
            else -> Destination.STUDIO
        }
}

// Runs the recovery work once per attempt, then shows the restored content, a retry prompt,
// or the recovery content while the work is pending.
@Composable
fun <T> StartupRecoveryGate(
    recover: suspend () -> Result<T>,
    content: @Composable (T) -> Unit
) {
    // Null while the work is pending; the first success keeps the content shown.
    var recovered by remember { mutableStateOf<T?>(null) }
    var failed by remember { mutableStateOf(false) }
    // Each retry tap increments this, which restarts the effect below.
    var attempt by remember { mutableStateOf(0) }

    // Keyed only on attempt, so passing a new recover lambda does not rerun the work.
    LaunchedEffect(attempt) {
        // Cleared first so a retry shows the spinner again instead of the old prompt.
        failed = false
        try {
            val result = recover()
            result.onSuccess { restored -> recovered = restored }
            // A failed Result carrying cancellation is rethrown so that leaving the composition
            // cancels the effect instead of showing the retry prompt.
            result.onFailure { error ->
                if (error is CancellationException) throw error
                failed = true
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            failed = true
        }
    }

    // Copied to a local val so the delegated state can be smart-cast to non-null.
    val restored = recovered
    when {
        restored != null -> content(restored)
        // Shown only after a failure; tapping retry clears failed at the start of the next
        // attempt.
        failed -> Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("Could not restore your timelapse. Check free storage, then retry.")
            Button(onClick = { attempt++ }) { Text("Retry recovery") }
        }
        else -> RecoveryContent()
    }
}

/**
 * Reuses the recovery gate with a Unit result, so draft preparation gets the same spinner and
 * retry behaviour.
 */
@Composable
internal fun DraftReadinessGate(
    prepare: suspend () -> Result<Unit>,
    content: @Composable () -> Unit,
) {
    StartupRecoveryGate(recover = prepare) {
        content()
    }
}

/**
 * Suspends until ensureActiveDraft returns; if it throws, showStudio is never called and the
 * exception reaches the caller.
 */
internal suspend fun awaitDraftReadinessBeforeStudio(
    studioViewModel: StudioViewModel,
    showStudio: () -> Unit,
) {
    studioViewModel.ensureActiveDraft()
    showStudio()
}

@Composable
private fun RecoveryContent() {
    // Full-screen spinner, used both while a gate is pending and for the RECOVERY destination.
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
    // One factory per application; it wires the studio view model to the container's repositories
    // and camera controller.
    val factory = remember(application) {
        StudioViewModelFactory(
            drafts = application.container.draftRepository,
            inspector = application.container.mediaInspector,
            uriAccess = application.container.uriAccessManager,
            cameraSession = application.container.cameraSessionController,
            preferences = application.container.preferencesRepository,
        )
    }
    // Scoped to the activity, so the same instance survives configuration changes and is shared
    // with the result screen's draft actions.
    val studioViewModel = remember(activity, factory) {
        ViewModelProvider(activity, factory)[StudioViewModel::class.java]
    }
    // Failures while preparing the draft are handed to the gate as a failed Result.
    val prepareDraft: suspend () -> Result<Unit> = remember(studioViewModel) {
        suspend {
            // runCatching turns a throw from ensureActiveDraft into a failed Result, and the gate
            // then offers a retry.
            runCatching { studioViewModel.ensureActiveDraft() }
        }
    }
    // The main screens are composed only once a draft is ready.
    DraftReadinessGate(prepare = prepareDraft) {
        DraftReadySixtyXApp(
            activity = activity,
            application = application,
            recovery = recovery,
            studioViewModel = studioViewModel,
        )
    }
}

// Builds the screen for the current destination, together with the state that drives
// navigation and the export and result flows.
@Composable
private fun DraftReadySixtyXApp(
    activity: ComponentActivity,
    application: SixtyXApplication,
    recovery: StartupRecovery,
    studioViewModel: StudioViewModel,
) {
    // The review, premium and settings view models are also activity-scoped, so their state
    // outlives switching between destinations.
    val reviewFactory = remember(application) {
        ReviewViewModel.factory(
            drafts = application.container.draftRepository,
            preferences = application.container.preferencesRepository,
            exportCoordinator = application.container.exportCoordinator,
        )
    }
    val reviewViewModel = remember(activity, reviewFactory) {
        ViewModelProvider(activity, reviewFactory).get(ReviewViewModel::class.java)
    }
    val premiumFactory = remember(application) {
        PremiumViewModel.factory(application.container.billingRepository)
    }
    val premiumViewModel = remember(activity, premiumFactory) {
        ViewModelProvider(activity, premiumFactory).get(PremiumViewModel::class.java)
    }
    val settingsFactory = remember(application) {
        SettingsViewModel.factory(application.container.preferencesRepository)
    }
    val settingsViewModel = remember(activity, settingsFactory) {
        ViewModelProvider(activity, settingsFactory).get(SettingsViewModel::class.java)
    }
    // Collected here because the settings screen enables applying defaults only when the camera
    // state allows draft changes.
    val cameraState by studioViewModel.cameraState.collectAsState()
    val entitlement by premiumViewModel.entitlement.collectAsState()
    val queuedExport by reviewViewModel.queuedExport.collectAsState()
    val exportError by reviewViewModel.exportError.collectAsState()
    // Saved across recreation; starts at RECOVERY, which destinationAfter maps to a real screen on
    // the first frame.
    val destinationState = rememberSaveable { mutableStateOf(Destination.RECOVERY) }
    var destination by destinationState
    val activeJobIdState = rememberSaveable { mutableStateOf<String?>(null) }
    var activeJobId by activeJobIdState
    val completedPathState = rememberSaveable { mutableStateOf<String?>(null) }
    var completedPath by completedPathState
    // Once notification permission is denied, the warning stays on for both the review and export
    // screens.
    var notificationWarning by rememberSaveable { mutableStateOf(false) }
    // Where the premium screen returns on back, on a cancelled purchase or once premium is
    // granted.
    var premiumReturnDestination by rememberSaveable { mutableStateOf(Destination.STUDIO) }
    // Plain remember, not saved, so after recreation the recovery's navigation is applied again
    // over the restored values. For example, a restored SETTINGS with no discards or export stays
    // on SETTINGS.
    val startupNavigationApplied = remember { mutableStateOf(false) }
    // Recomputed on each composition but only read until the flag below is set.
    val startupDestination = recovery.destinationAfter(destination)
    val startupJobId = recovery.recoverableExport?.id
    val startupCompletedPath = recovery.recoverableExport?.completedPath
    // Before the effect below has run, the first frame already shows the recovery's screen instead
    // of the RECOVERY spinner.
    val visibleDestination =
        if (startupNavigationApplied.value) destination else startupDestination
    val visibleJobId = if (startupNavigationApplied.value) activeJobId else startupJobId
    val visibleCompletedPath =
        if (startupNavigationApplied.value) completedPath else startupCompletedPath

    // Adopt the startup navigation decided by the recovery once per recovery.
    LaunchedEffect(recovery) {
        // Writes the recovery's choices into the saved state so that later navigation starts from
        // them; the flag is set last so the visible values switch sources only after the writes.
        destination = startupDestination
        activeJobId = startupJobId
        completedPath = startupCompletedPath
        startupNavigationApplied.value = true
    }

    // Keyed on the job id, so each newly queued export navigates once; consumeQueuedExport then
    // clears it, and the later null key returns early.
    LaunchedEffect(queuedExport?.jobId) {
        val request = queuedExport ?: return@LaunchedEffect
        activeJobId = request.jobId
        destination = Destination.EXPORT
        reviewViewModel.consumeQueuedExport()
    }

    // When premium is granted while the premium screen is visible, the user returns to where it
    // was opened. For example, opened from REVIEW, a completed purchase goes back to REVIEW.
    LaunchedEffect(visibleDestination, entitlement) {
        if (visibleDestination == Destination.PREMIUM && entitlement == Entitlement.PREMIUM) {
            destination = premiumReturnDestination
        }
    }

    // Records the return screen before switching, so back and a granted entitlement both know
    // where to go.
    val openPremium = { returnDestination: Destination ->
        premiumReturnDestination = returnDestination
        destination = Destination.PREMIUM
    }
    // Back is intercepted only on these screens; on STUDIO, EXPORT and RECOVERY the system handles
    // it, and RESULT has its own handler.
    BackHandler(
        visibleDestination in setOf(
            Destination.SETTINGS,
            Destination.ABOUT,
            Destination.PRIVACY,
            Destination.LICENSES,
            Destination.REVIEW,
            Destination.PREMIUM,
        ),
    ) {
        // Back walks up the settings tree: PRIVACY or LICENSES to ABOUT, ABOUT to SETTINGS, and
        // the rest to STUDIO.
        destination = when (visibleDestination) {
            Destination.ABOUT -> Destination.SETTINGS
            Destination.PRIVACY, Destination.LICENSES -> Destination.ABOUT
            Destination.PREMIUM -> premiumReturnDestination
            else -> Destination.STUDIO
        }
    }
    // Chooses the screen from visibleDestination, not destination, so the recovery's choice is
    // honoured before it is written back.
    when (visibleDestination) {
        Destination.RECOVERY -> RecoveryContent()
        Destination.STUDIO -> StudioScreen(
            viewModel = studioViewModel,
            entitlement = entitlement,
            onReview = {
                destination = Destination.REVIEW
            },
            onPremium = { openPremium(Destination.STUDIO) },
            onSettings = { destination = Destination.SETTINGS },
        )
        Destination.REVIEW -> {
            // Collected inside the branch, so the review state is observed only while the review
            // screen is shown.
            val uiState by reviewViewModel.uiState.collectAsState()
            ReviewScreen(
                state = uiState,
                onBack = { destination = Destination.STUDIO },
                onCreateVideo = reviewViewModel::startExport,
                notificationWarning = notificationWarning,
                onNotificationsDenied = { notificationWarning = true },
                exportError = exportError,
                onPremium = { openPremium(Destination.REVIEW) },
            )
        }
        // The settings screen edits stored defaults; applying them to the current draft goes
        // through the studio view model.
        Destination.SETTINGS -> {
            val settingsState by settingsViewModel.uiState.collectAsState()
            SettingsScreen(
                state = settingsState,
                onBack = { destination = Destination.STUDIO },
                onThemeSelected = settingsViewModel::selectTheme,
                onDefaultAspectSelected = settingsViewModel::selectDefaultAspect,
                onDefaultResolutionSelected = settingsViewModel::selectDefaultResolution,
                onDefaultFpsSelected = settingsViewModel::selectDefaultFps,
                onDefaultFramingSelected = settingsViewModel::selectDefaultFraming,
                onApplyDefaults = { applyDefaultsToStudio(settingsViewModel, studioViewModel) },
                applyDefaultsEnabled = cameraState.permitsDraftMutation,
                onPremium = { openPremium(Destination.SETTINGS) },
                onAbout = { destination = Destination.ABOUT },
            )
        }
        // The build's version name is shown directly from BuildConfig.
        Destination.ABOUT -> AboutScreen(
            versionName = BuildConfig.VERSION_NAME,
            onBack = { destination = Destination.SETTINGS },
            onPrivacyPolicy = { destination = Destination.PRIVACY },
            onOpenSourceLicenses = { destination = Destination.LICENSES },
            onSupport = {
                runCatching {
                    activity.startActivity(supportEmailIntent(activity.getString(R.string.support_subject)))
                }
            },
        )
        // Privacy and licenses both return to ABOUT on back.
        Destination.PRIVACY -> PrivacyPolicyScreen(onBack = { destination = Destination.ABOUT })
        Destination.LICENSES -> OpenSourceLicensesScreen(
            onBack = { destination = Destination.ABOUT },
            onOpenUrl = { url ->
                runCatching {
                    // A malformed URL or no app that can view it is ignored instead of crashing.
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                }
            },
        )
        // The premium state is collected only while this screen is visible.
        Destination.PREMIUM -> {
            val premiumState by premiumViewModel.uiState.collectAsState()
            PremiumScreen(
                state = premiumState,
                onBack = { destination = premiumReturnDestination },
                onPurchase = { purchaseFromPremium(premiumViewModel, activity) },
                onRestore = premiumViewModel::restore,
                onRetry = premiumViewModel::retry,
                onRedeemReviewerCode = premiumViewModel::redeemReviewerCode,
            )
        }
        // The export screen needs a job id; without one it schedules a move to STUDIO and returns
        // from the composable for this frame.
        Destination.EXPORT -> {
            val jobId = visibleJobId ?: run {
                LaunchedEffect(Unit) { destination = Destination.STUDIO }
                return
            }
            // Starts the processing service once per job id. If Android refuses the foreground
            // start with an IllegalStateException or a SecurityException, the job is interrupted
            // in the coordinator.
            LaunchedEffect(jobId) {
                try {
                    ContextCompat.startForegroundService(
                        activity,
                        MediaProcessingService.startIntent(activity, jobId),
                    )
                } catch (e: IllegalStateException) {
                    application.container.exportCoordinator.interrupt(jobId)
                } catch (e: SecurityException) {
                    application.container.exportCoordinator.interrupt(jobId)
                }
            }
            // The factory is rebuilt per job. Cancelling sends a cancel intent for that job to the
            // processing service.
            val exportFactory = remember(application, jobId) {
                ExportViewModel.factory(
                    coordinator = application.container.exportCoordinator,
                    planStore = application.container.renderPlanStore,
                    jobId = jobId,
                    onCancel = { cancelledJobId ->
                        activity.startService(
                            MediaProcessingService.cancelIntent(activity, cancelledJobId),
                        )
                    },
                )
            }
            // A fresh store per job, cleared when the screen leaves the composition.
            val exportStoreOwner = remember(jobId) { ScreenViewModelStoreOwner() }
            // Clearing the store when the branch leaves the composition calls onCleared on the
            // export view model.
            DisposableEffect(exportStoreOwner) {
                onDispose { exportStoreOwner.viewModelStore.clear() }
            }
            // The key includes the job id, so stored view models of different jobs never collide.
            val exportViewModel = remember(exportStoreOwner, exportFactory, jobId) {
                ViewModelProvider(exportStoreOwner, exportFactory)
                    .get("export-$jobId", ExportViewModel::class.java)
            }
            val uiState by exportViewModel.uiState.collectAsState()
            // Moves to RESULT only for a successful job that also reports a completed path; a
            // success without a path stays on the export screen.
            LaunchedEffect(uiState) {
                val jobState = uiState as? ExportUiState.Job ?: return@LaunchedEffect
                if (jobState.state == ExportState.SUCCEEDED && jobState.completedPath != null) {
                    completedPath = jobState.completedPath
                    destination = Destination.RESULT
                }
            }
            ExportScreen(
                state = uiState,
                onCancel = exportViewModel::cancel,
                onReturnToDraft = {
                    activeJobId = null
                    completedPath = null
                    destination = Destination.STUDIO
                },
                notificationWarning = notificationWarning,
            )
        }
        // The result screen needs both the job id and the output path; if either is missing it
        // redirects to STUDIO like the export branch.
        Destination.RESULT -> {
            val jobId = visibleJobId
            val outputPath = visibleCompletedPath
            if (jobId == null || outputPath == null) {
                LaunchedEffect(Unit) { destination = Destination.STUDIO }
                return
            }
            // Rebuilt when the job or the output path changes, so the view model always publishes
            // the file it was created for.
            val resultFactory = remember(application, jobId, outputPath) {
                ResultViewModel.factory(
                    coordinator = application.container.exportCoordinator,
                    publisher = application.container.outputPublisher,
                    capturedFrames = application.container.capturedFrameStore,
                    jobId = jobId,
                    completedPath = outputPath,
                )
            }
            // Same per-job store pattern as the export screen, cleared on leaving.
            val resultStoreOwner = remember(jobId) { ScreenViewModelStoreOwner() }
            DisposableEffect(resultStoreOwner) {
                onDispose { resultStoreOwner.viewModelStore.clear() }
            }
            val resultViewModel = remember(resultStoreOwner, resultFactory, jobId) {
                ViewModelProvider(resultStoreOwner, resultFactory)
                    .get("result-$jobId", ResultViewModel::class.java)
            }
            val resultState by resultViewModel.uiState.collectAsState()
            // The MutableState holders are passed in instead of the delegated vars, so the helpers
            // outside this composable can write the navigation state.
            val requestTimelapseEditor = {
                editTimelapse(resultViewModel, activeJobIdState, completedPathState, destinationState)
            }
            // Back is taken over only while a result is available; in other phases the system
            // handles it.
            BackHandler(enabled = resultState.phase == ResultPhase.RESULT_AVAILABLE) {
                requestTimelapseEditor()
            }
            // Every action that leaves this screen goes through a view model method that calls the
            // reset callback when it finishes.
            ResultScreen(
                resultFile = resultViewModel.resultFile,
                state = resultState,
                onSave = resultViewModel::save,
                shareUri = resultViewModel::shareUri,
                onCreateAnother = {
                    createAnother(resultViewModel, studioViewModel, activeJobIdState, completedPathState, destinationState)
                },
                onRetryStartCleanup = {
                    retryStartCleanup(resultViewModel, studioViewModel, activeJobIdState, completedPathState, destinationState)
                },
                onRetryCleanup = {
                    retryCleanup(resultViewModel, studioViewModel, activeJobIdState, completedPathState, destinationState)
                },
                onRetryPreparation = {
                    retryDraftPreparation(resultViewModel, studioViewModel, activeJobIdState, completedPathState, destinationState)
                },
                onEditTimelapse = requestTimelapseEditor,
            )
        }
    }
}

// State writers, and the settings, premium and result actions, used by the
// draft-ready app screen.

private fun setDestination(destinationState: MutableState<Destination>, value: Destination) {
    // Thin writers so that the callbacks handed to the view models can change the navigation state
    // from outside the composable.
    destinationState.value = value
}

private fun setActiveJobId(activeJobIdState: MutableState<String?>, value: String?) {
    activeJobIdState.value = value
}

private fun setCompletedPath(completedPathState: MutableState<String?>, value: String?) {
    completedPathState.value = value
}

/**
 * The settings view model supplies its stored defaults, and each is applied to the studio's
 * current settings through applyTo.
 */
private fun applyDefaultsToStudio(settingsViewModel: SettingsViewModel, studioViewModel: StudioViewModel) {
    settingsViewModel.applyDefaults { defaults ->
        studioViewModel.updateSettings(defaults::applyTo)
    }
}

/**
 * The activity is passed through because the purchase flow needs one to launch.
 */
private fun purchaseFromPremium(premiumViewModel: PremiumViewModel, activity: ComponentActivity) {
    premiumViewModel.purchase(activity)
}

private fun editTimelapse(
    resultViewModel: ResultViewModel,
    activeJobIdState: MutableState<String?>,
    completedPathState: MutableState<String?>,
    destinationState: MutableState<Destination>,
) {
    // The reset runs only when the view model invokes the callback. Job id and path are cleared
    // before the destination changes to STUDIO.
    resultViewModel.editTimelapse {
        setActiveJobId(activeJobIdState, null)
        setCompletedPath(completedPathState, null)
        setDestination(destinationState, Destination.STUDIO)
    }
}

/**
 * Same reset as editTimelapse, but the view model is also handed ensureActiveDraft, so the studio
 * gets a fresh draft rather than reopening the finished one.
 */
private fun createAnother(
    resultViewModel: ResultViewModel,
    studioViewModel: StudioViewModel,
    activeJobIdState: MutableState<String?>,
    completedPathState: MutableState<String?>,
    destinationState: MutableState<Destination>,
) {
    // The reset runs only if the view model calls it back, after its own handling of
    // ensureActiveDraft.
    resultViewModel.createAnother(studioViewModel::ensureActiveDraft) {
        setActiveJobId(activeJobIdState, null)
        setCompletedPath(completedPathState, null)
        setDestination(destinationState, Destination.STUDIO)
    }
}

/**
 * The retry actions below share one shape: each passes ensureActiveDraft and the same three-step
 * reset, and differs only in which view model retry it calls.
 */
private fun retryStartCleanup(
    resultViewModel: ResultViewModel,
    studioViewModel: StudioViewModel,
    activeJobIdState: MutableState<String?>,
    completedPathState: MutableState<String?>,
    destinationState: MutableState<Destination>,
) {
    // Retries the start of cleanup; on completion the shared state is reset exactly as in
    // createAnother.
    resultViewModel.retryStartCleanup(studioViewModel::ensureActiveDraft) {
        setActiveJobId(activeJobIdState, null)
        setCompletedPath(completedPathState, null)
        setDestination(destinationState, Destination.STUDIO)
    }
}

private fun retryCleanup(
    resultViewModel: ResultViewModel,
    studioViewModel: StudioViewModel,
    activeJobIdState: MutableState<String?>,
    completedPathState: MutableState<String?>,
    destinationState: MutableState<Destination>,
) {
    // Retries the cleanup step itself, then resets through the same callback.
    resultViewModel.retryCleanup(studioViewModel::ensureActiveDraft) {
        setActiveJobId(activeJobIdState, null)
        setCompletedPath(completedPathState, null)
        setDestination(destinationState, Destination.STUDIO)
    }
}

private fun retryDraftPreparation(
    resultViewModel: ResultViewModel,
    studioViewModel: StudioViewModel,
    activeJobIdState: MutableState<String?>,
    completedPathState: MutableState<String?>,
    destinationState: MutableState<Destination>,
) {
    // Retries preparing a new draft with ensureActiveDraft; the studio is shown only once the view
    // model calls the reset.
    resultViewModel.retryDraftPreparation(studioViewModel::ensureActiveDraft) {
        setActiveJobId(activeJobIdState, null)
        setCompletedPath(completedPathState, null)
        setDestination(destinationState, Destination.STUDIO)
    }
}
