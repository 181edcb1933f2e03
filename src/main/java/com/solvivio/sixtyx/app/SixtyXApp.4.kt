package com.solvivio.sixtyx.app

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.solvivio.sixtyx.R
import com.solvivio.sixtyx.SixtyXApplication
import com.solvivio.sixtyx.capture.CapturedFrameCleaner
import com.solvivio.sixtyx.capture.permitsDraftMutation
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

// Builds the screen for the current destination, together with the state that drives
// navigation and the export and result flows.
@Composable
private fun DraftReadySixtyXApp(
    activity: ComponentActivity,
    application: SixtyXApplication,
    recovery: StartupRecovery,
    studioViewModel: StudioViewModel,
) {
    val reviewFactory = remember(application) {
        ReviewViewModel.factory(
            repository = application.container.draftRepository,
            preferences = application.container.preferencesRepository,
            coordinator = application.container.exportCoordinator,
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
    val cameraState by studioViewModel.cameraState.collectAsState()
    val entitlement by premiumViewModel.entitlement.collectAsState()
    val queuedExport by reviewViewModel.queuedExport.collectAsState()
    val exportError by reviewViewModel.exportError.collectAsState()
    var destination by rememberSaveable { mutableStateOf(Destination.RECOVERY) }
    var activeJobId by rememberSaveable { mutableStateOf<String?>(null) }
    var completedPath by rememberSaveable { mutableStateOf<String?>(null) }
    var notificationWarning by rememberSaveable { mutableStateOf(false) }
    var premiumReturnDestination by rememberSaveable { mutableStateOf(Destination.STUDIO) }
    // Plain remember, not rememberSaveable: the flag resets on recreation, so a recreated screen
    // shows the recovery decision again until the effect below re-applies it.
    val startupNavigationApplied = remember { mutableStateOf(false) }
    // Computed from the current destination on every composition; it is only adopted once, by the
    // effect keyed on the recovery.
    val startupDestination = recovery.destinationAfter(destination)
    val startupJobId = recovery.recoverableExport?.id
    val startupCompletedPath = recovery.recoverableExport?.completedPath
    // Until the startup effect has run, the screen, job id and output path come from the recovery
    // rather than from saved state, so the first frame never flashes the default RECOVERY or a
    // stale destination.
    val visibleDestination =
        if (startupNavigationApplied.value) destination else startupDestination
    val visibleJobId = if (startupNavigationApplied.value) activeJobId else startupJobId
    val visibleCompletedPath =
        if (startupNavigationApplied.value) completedPath else startupCompletedPath

    // Adopt the startup navigation decided by the recovery once per recovery.
    LaunchedEffect(recovery) {
        destination = startupDestination
        activeJobId = startupJobId
        completedPath = startupCompletedPath
        startupNavigationApplied.value = true
    }

    // Keyed on the job id so each queued request navigates once; consuming it afterwards stops the
    // same request from reopening the export screen after a return to the studio.
    LaunchedEffect(queuedExport?.jobId) {
        val request = queuedExport ?: return@LaunchedEffect
        activeJobId = request.jobId
        destination = Destination.EXPORT
        reviewViewModel.consumeQueuedExport()
    }

    // Leaves the premium screen by itself as soon as the entitlement becomes PREMIUM, whether from
    // a purchase, a restore or a code, going back to wherever it was opened from.
    LaunchedEffect(visibleDestination, entitlement) {
        if (visibleDestination == Destination.PREMIUM && entitlement == Entitlement.PREMIUM) {
            destination = premiumReturnDestination
        }
    }

    // Records the caller first so back, onBack and the entitlement effect all return to the screen
    // that opened premium.
    val openPremium = { returnDestination: Destination ->
        premiumReturnDestination = returnDestination
        destination = Destination.PREMIUM
    }
    // Studio, export, result and recovery are not listed, so system back there is left to the
    // activity or to the result screen's own handler.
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
        // Privacy and licenses step back to about, and about to settings, mirroring the forward
        // path; every other listed screen falls back to the studio.
        destination = when (visibleDestination) {
            Destination.ABOUT -> Destination.SETTINGS
            Destination.PRIVACY, Destination.LICENSES -> Destination.ABOUT
            Destination.PREMIUM -> premiumReturnDestination
            else -> Destination.STUDIO
        }
    }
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
            val uiState by reviewViewModel.uiState.collectAsState()
            ReviewScreen(
                state = uiState,
                onEdit = { destination = Destination.STUDIO },
                onRender = reviewViewModel::startExport,
                notificationWarning = notificationWarning,
                onDismissWarning = { notificationWarning = true },
                exportError = exportError,
                onPremium = { openPremium(Destination.REVIEW) },
            )
        }
        Destination.SETTINGS -> {
            val settingsState by settingsViewModel.uiState.collectAsState()
            SettingsScreen(
                state = settingsState,
                onBack = { destination = Destination.STUDIO },
                onTheme = settingsViewModel::selectTheme,
                onDefaultAspect = settingsViewModel::selectDefaultAspect,
                onDefaultResolution = settingsViewModel::selectDefaultResolution,
                onDefaultFps = settingsViewModel::selectDefaultFps,
                onDefaultFraming = settingsViewModel::selectDefaultFraming,
                onDeleteDrafts = { clearDrafts(settingsViewModel, studioViewModel) },
                permitsDraftMutation = cameraState.permitsDraftMutation,
                onPremium = { openPremium(Destination.SETTINGS) },
                onAbout = { destination = Destination.ABOUT },
            )
        }
        Destination.ABOUT -> AboutScreen(
            versionName = "1.0.3",
            onBack = { destination = Destination.SETTINGS },
            onPrivacy = { destination = Destination.PRIVACY },
            onLicenses = { destination = Destination.LICENSES },
            onSupport = {
                runCatching {
                    // runCatching keeps the app running when no activity can handle the intent.
                    activity.startActivity(supportEmailIntent(activity.getString(R.string.support_subject)))
                }
            },
        )
        Destination.PRIVACY -> PrivacyPolicyScreen(onBack = { destination = Destination.ABOUT })
        Destination.LICENSES -> OpenSourceLicensesScreen(
            onBack = { destination = Destination.ABOUT },
            onOpenLicense = { url ->
                runCatching {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                }
            },
        )
        Destination.PREMIUM -> {
            val premiumState by premiumViewModel.uiState.collectAsState()
            PremiumScreen(
                state = premiumState,
                onBack = { destination = premiumReturnDestination },
                onPurchase = { purchasePremium(premiumViewModel, activity) },
                onRestore = premiumViewModel::restore,
                onRetry = premiumViewModel::retry,
                onRedeemReviewerCode = premiumViewModel::redeemReviewerCode,
            )
        }
        Destination.EXPORT -> {
            // Without a job id the export screen cannot be built, so it redirects to the studio
            // and returns without emitting any content.
            val jobId = visibleJobId ?: run {
                LaunchedEffect(Unit) { destination = Destination.STUDIO }
                return
            }
            // Keyed on the job id so the foreground service is started once per job, not on every
            // recomposition.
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
            val exportFactory = remember(application, jobId) {
                ExportViewModel.factory(
                    coordinator = application.container.exportCoordinator,
                    renderPlans = application.container.renderPlanStore,
                    jobId = jobId,
                    cancelForegroundWork = { cancelledJobId ->
                        activity.startService(
                            MediaProcessingService.cancelIntent(activity, cancelledJobId),
                        )
                    },
                )
            }
            // A fresh store per job, cleared when the screen leaves the composition.
            val exportStoreOwner = remember(jobId) { ScreenViewModelStoreOwner() }
            // Clearing the store on dispose ends this job's view model when the export screen
            // leaves, instead of leaving it tied to the activity.
            DisposableEffect(exportStoreOwner) {
                onDispose { exportStoreOwner.viewModelStore.clear() }
            }
            // Keying the view model by job id means a retried or new job never reuses another
            // job's instance.
            val exportViewModel = remember(exportStoreOwner, exportFactory, jobId) {
                ViewModelProvider(exportStoreOwner, exportFactory)
                    .get("export-$jobId", ExportViewModel::class.java)
            }
            val uiState by exportViewModel.uiState.collectAsState()
            // Only a job state of SUCCEEDED that carries an output path moves to the result
            // screen; failed or cancelled jobs stay here for onDone.
            LaunchedEffect(uiState) {
                val completed = uiState as? ExportUiState.Job ?: return@LaunchedEffect
                if (completed.state == ExportState.SUCCEEDED && completed.completedPath != null) {
                    completedPath = completed.completedPath
                    destination = Destination.RESULT
                }
            }
            ExportScreen(
                state = uiState,
                onCancel = exportViewModel::cancel,
                onDone = {
                    activeJobId = null
                    completedPath = null
                    destination = Destination.STUDIO
                },
                notificationWarning = notificationWarning,
            )
        }
        Destination.RESULT -> {
            val jobId = visibleJobId
            val outputPath = visibleCompletedPath
            // Both the job id and the output path are needed to build the result; if either is
            // missing, the screen goes back to the studio.
            if (jobId == null || outputPath == null) {
                LaunchedEffect(Unit) { destination = Destination.STUDIO }
                return
            }
            val resultFactory = remember(application, jobId, outputPath) {
                ResultViewModel.factory(
                    coordinator = application.container.exportCoordinator,
                    outputPublisher = application.container.outputPublisher,
                    capturedFrameStore = application.container.capturedFrameStore
                        as CapturedFrameCleaner,
                    jobId = jobId,
                    fileName = outputPath,
                )
            }
            // Same per-job store as export: the result view model lives only while this screen is
            // shown and is cleared on dispose.
            val resultStoreOwner = remember(jobId) { ScreenViewModelStoreOwner() }
            DisposableEffect(resultStoreOwner) {
                onDispose { resultStoreOwner.viewModelStore.clear() }
            }
            val resultViewModel = remember(resultStoreOwner, resultFactory, jobId) {
                ViewModelProvider(resultStoreOwner, resultFactory)
                    .get("result-$jobId", ResultViewModel::class.java)
            }
            val resultState by resultViewModel.uiState.collectAsState()
            val requestTimelapseEditor = {
                openTimelapseEditor(
                    resultViewModel = resultViewModel,
                    activeJobId = { activeJobId },
                    clearActiveJobId = { activeJobId = null },
                    completedPath = { completedPath },
                    clearCompletedPath = { completedPath = null },
                    setDestination = { destination = it },
                )
            }
            // Back is intercepted only while a result is available, sending it through the same
            // path as the edit button.
            BackHandler(enabled = resultState.phase == ResultPhase.RESULT_AVAILABLE) {
                requestTimelapseEditor()
            }
            ResultScreen(
                latestOutput = resultViewModel.resultFile,
                state = resultState,
                onSave = resultViewModel::save,
                onOpen = resultViewModel::shareUri,
                onKeep = {
                    resultAction(
                        operation = resultViewModel::keep,
                        onSuccess = { destination = Destination.STUDIO },
                        onActionCompleted = { studioViewModel.resumePreview() },
                        clearActiveJobId = { activeJobId = null },
                        clearCompletedPath = { completedPath = null },
                        setDestination = { destination = it },
                    )
                },
                onDelete = {
                    resultAction(
                        operation = resultViewModel::deleteOutput,
                        onSuccess = { destination = Destination.STUDIO },
                        onActionCompleted = { studioViewModel.resumePreview() },
                        clearActiveJobId = { activeJobId = null },
                        clearCompletedPath = { completedPath = null },
                        setDestination = { destination = it },
                    )
                },
                onRetry = {
                    resultAction(
                        operation = resultViewModel::retry,
                        onSuccess = { destination = Destination.EXPORT },
                        onActionCompleted = { studioViewModel.resumePreview() },
                        clearActiveJobId = { activeJobId = null },
                        clearCompletedPath = { completedPath = null },
                        setDestination = { destination = it },
                    )
                },
                onNewDraft = {
                    resultAction(
                        operation = resultViewModel::createNewDraft,
                        onSuccess = { destination = Destination.STUDIO },
                        onActionCompleted = { studioViewModel.resumePreview() },
                        clearActiveJobId = { activeJobId = null },
                        clearCompletedPath = { completedPath = null },
                        setDestination = { destination = it },
                    )
                },
                onEditTimelapse = requestTimelapseEditor,
            )
        }
    }
}
