package com.solvivio.sixtyx.app

import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.solvivio.sixtyx.billing.BillingUiState
import com.solvivio.sixtyx.capture.CameraCaptureState
import com.solvivio.sixtyx.domain.Entitlement
import com.solvivio.sixtyx.ui.export.ExportUiState
import com.solvivio.sixtyx.ui.premium.PremiumViewModel
import com.solvivio.sixtyx.ui.result.ResultUiState
import com.solvivio.sixtyx.ui.result.ResultViewModel
import com.solvivio.sixtyx.ui.review.QueuedExport
import com.solvivio.sixtyx.ui.review.ReviewUiState
import com.solvivio.sixtyx.ui.settings.SettingsUiState
import com.solvivio.sixtyx.ui.settings.SettingsViewModel
import com.solvivio.sixtyx.ui.studio.StudioViewModel

// State readers and writers, and the settings, premium and result actions, used by the
// draft-ready app screen.

private fun cameraStateValue(cameraState: State<CameraCaptureState>): CameraCaptureState =
    cameraState.value

private fun entitlementValue(entitlementState: State<Entitlement>): Entitlement =
    entitlementState.value

private fun queuedExportValue(queuedExportState: State<QueuedExport>): QueuedExport =
    queuedExportState.value

private fun exportErrorValue(exportErrorState: State<String?>): String? =
    exportErrorState.value

private fun destinationValue(destinationState: MutableState<Destination>): Destination =
    destinationState.value

/**
 * These setters write to Compose state, so any composable reading the same state recomposes after
 * the write.
 */
private fun setDestination(destinationState: MutableState<Destination>, value: Destination) {
    destinationState.value = value
}

private fun activeJobIdValue(activeJobIdState: MutableState<String?>): String? =
    activeJobIdState.value

private fun setActiveJobId(activeJobIdState: MutableState<String?>, value: String?) {
    activeJobIdState.value = value
}

private fun completedPathValue(completedPathState: MutableState<String?>): String? =
    completedPathState.value

private fun setCompletedPath(completedPathState: MutableState<String?>, value: String?) {
    completedPathState.value = value
}

private fun notificationWarningValue(notificationWarningState: MutableState<Boolean>): Boolean =
    notificationWarningState.value

private fun setNotificationWarning(notificationWarningState: MutableState<Boolean>, value: Boolean) {
    notificationWarningState.value = value
}

private fun premiumReturnDestinationValue(premiumReturnDestinationState: MutableState<Destination>): Destination =
    premiumReturnDestinationState.value

private fun setPremiumReturnDestination(
    premiumReturnDestinationState: MutableState<Destination>,
    value: Destination,
) {
    premiumReturnDestinationState.value = value
}

private fun startupNavigationAppliedValue(startupNavigationAppliedState: MutableState<Boolean>): Boolean =
    startupNavigationAppliedState.value

private fun setStartupNavigationApplied(startupNavigationAppliedState: MutableState<Boolean>, value: Boolean) {
    startupNavigationAppliedState.value = value
}

private fun settingsStateValue(settingsState: State<SettingsUiState>): SettingsUiState =
    settingsState.value

/**
 * Defaults flow from settings into the studio through updateSettings with applyTo, so the studio's
 * own settings object is updated in place by the defaults rather than replaced wholesale.
 */
private fun applyDefaultsToStudio(settingsViewModel: SettingsViewModel, studioViewModel: StudioViewModel) {
    settingsViewModel.applyDefaults { defaults ->
        studioViewModel.updateSettings(defaults::applyTo)
    }
}

private fun reviewStateValue(reviewState: State<ReviewUiState>): ReviewUiState =
    reviewState.value

private fun premiumStateValue(premiumState: State<BillingUiState>): BillingUiState =
    premiumState.value

/**
 * The activity is passed through because purchase takes a ComponentActivity; callers must supply
 * one that is currently shown.
 */
private fun purchaseFromPremium(premiumViewModel: PremiumViewModel, activity: ComponentActivity) {
    premiumViewModel.purchase(activity)
}

private fun exportStateValue(exportState: State<ExportUiState>): ExportUiState =
    exportState.value

private fun resultStateValue(resultState: State<ResultUiState>): ResultUiState =
    resultState.value

/**
 * Leaving the result screen for editing: the job id and completed path are cleared before
 * switching to STUDIO, so the studio never sees the finished job as still active.
 */
private fun editTimelapse(
    resultViewModel: ResultViewModel,
    activeJobIdState: MutableState<String?>,
    completedPathState: MutableState<String?>,
    destinationState: MutableState<Destination>,
) {
    // The reset runs inside the callback passed to editTimelapse, so it happens only when the view
    // model invokes it; if it never does, the result screen and its job stay as they were.
    resultViewModel.editTimelapse {
        setActiveJobId(activeJobIdState, null)
        setCompletedPath(completedPathState, null)
        setDestination(destinationState, Destination.STUDIO)
    }
}

/**
 * Same reset as editTimelapse, but the view model is also handed startNewDraft, so the studio gets
 * a fresh draft rather than reopening the finished one.
 */
private fun createAnother(
    resultViewModel: ResultViewModel,
    studioViewModel: StudioViewModel,
    activeJobIdState: MutableState<String?>,
    completedPathState: MutableState<String?>,
    destinationState: MutableState<Destination>,
) {
    resultViewModel.createAnother(studioViewModel::startNewDraft) {
        setActiveJobId(activeJobIdState, null)
        setCompletedPath(completedPathState, null)
        setDestination(destinationState, Destination.STUDIO)
    }
}

/**
 * The retry actions below share one shape: each passes startNewDraft and the same three-step
 * reset, and differs only in which view model retry it calls.
 */
private fun retryStartCleanup(
    resultViewModel: ResultViewModel,
    studioViewModel: StudioViewModel,
    activeJobIdState: MutableState<String?>,
    completedPathState: MutableState<String?>,
    destinationState: MutableState<Destination>,
) {
    // The reset order matters for readers of these states: job id and path go null before the
    // destination changes, so the studio is never shown alongside an old job id.
    resultViewModel.retryStartCleanup(studioViewModel::startNewDraft) {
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
    resultViewModel.retryCleanup(studioViewModel::startNewDraft) {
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
    resultViewModel.retryDraftPreparation(studioViewModel::startNewDraft) {
        setActiveJobId(activeJobIdState, null)
        setCompletedPath(completedPathState, null)
        setDestination(destinationState, Destination.STUDIO)
    }
}
