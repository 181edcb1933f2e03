/*
 * Turns the active draft and the app preferences into the review screen's state, and queues an
 * export of a plan that is ready. The init block combines the draft and preference flows and
 * writes each result into uiState, rebuilding the plan whenever either flow emits. startExport
 * takes the latest Ready plan and passes it to the enqueue lambda, then publishes the returned id
 * in queuedExport or a message in exportError. A non-null queuedExport blocks further exports
 * until consumeQueuedExport clears it.
 */
package com.solvivio.sixtyx.ui.review

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.solvivio.sixtyx.data.DraftRepository
import com.solvivio.sixtyx.data.PreferencesRepository
import com.solvivio.sixtyx.domain.OutputSizeEstimator
import com.solvivio.sixtyx.domain.PlanBuildResult
import com.solvivio.sixtyx.domain.PlanBuilder
import com.solvivio.sixtyx.domain.TimelapsePlan
import com.solvivio.sixtyx.media.ExportCoordinator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * The default enqueueExport calls onStartExport and returns null, so no QueuedExport is published
 * and startExport stays usable.
 */
class ReviewViewModel(
    drafts: DraftRepository,
    preferences: PreferencesRepository,
    scope: CoroutineScope? = null,
    onStartExport: (TimelapsePlan) -> Unit = {},
    private val enqueueExport: suspend (TimelapsePlan) -> String? = { plan ->
        onStartExport(plan)
        null
    },
) : ViewModel() {
    // If no scope is passed, work runs in viewModelScope and is cancelled when the ViewModel is
    // cleared.
    private val reviewScope: CoroutineScope = scope ?: viewModelScope

    private val mutableUiState = MutableStateFlow<ReviewUiState>(ReviewUiState.Loading)
    val uiState: StateFlow<ReviewUiState> = mutableUiState.asStateFlow()

    private val mutableQueuedExport = MutableStateFlow<QueuedExport?>(null)
    val queuedExport: StateFlow<QueuedExport?> = mutableQueuedExport.asStateFlow()

    private val mutableExportError = MutableStateFlow<String?>(null)
    val exportError: StateFlow<String?> = mutableExportError.asStateFlow()

    // Set before the enqueue coroutine starts and cleared in its finally block, so a second tap
    // while enqueueExport is suspended does nothing.
    private var enqueueRunning = false

    init {
        // Rebuild the plan whenever the active draft or the preferences change.
        reviewScope.launch(start = CoroutineStart.UNDISPATCHED) {
            combine(
                drafts.observeActive(),
                preferences.preferences,
            ) { draft, appPreferences ->
                when {
                    // A missing draft shows Loading instead of an invalid state.
                    draft == null -> ReviewUiState.Loading
                    else ->
                        when (val result = PlanBuilder.build(draft, appPreferences.effectiveEntitlement)) {
                            is PlanBuildResult.Problems -> ReviewUiState.Invalid(result.items, draft.sources)
                            is PlanBuildResult.Ready ->
                                ReviewUiState.Ready(
                                    plan = result.plan,
                                    estimatedBytes =
                                        OutputSizeEstimator.estimateBytes(
                                            durationMs = result.plan.settings.outputDurationMs,
                                            videoBitrate = result.plan.settings.videoBitrate,
                                            audioBitrate = result.plan.settings.audioBitrate,
                                        ),
                                )
                        }
                }
            }.collect(mutableUiState)
        }
    }

    fun startExport() {
        // Only a Ready state can export; Loading or Invalid returns without any effect.
        val current = uiState.value as? ReviewUiState.Ready ?: return
        if (enqueueRunning || mutableQueuedExport.value != null) {
            return
        }
        enqueueRunning = true
        // Clears the message from an earlier failure so that a retry starts with no error showing.
        mutableExportError.value = null
        // Start right away on the calling thread instead of waiting for a dispatch.
        reviewScope.launch(start = CoroutineStart.UNDISPATCHED) {
            try {
                val exportId = enqueueExport(current.plan)
                // A null id leaves queuedExport null, so the next startExport call is not blocked.
                if (exportId != null) {
                    mutableQueuedExport.value = QueuedExport(exportId)
                }
            } catch (error: Exception) {
                // Any exception from enqueueExport is reduced to this fixed message.
                mutableExportError.value = "Could not queue export"
            } finally {
                enqueueRunning = false
            }
        }
    }

    fun consumeQueuedExport() {
        mutableQueuedExport.value = null
    }

    companion object {
        fun factory(
            drafts: DraftRepository,
            preferences: PreferencesRepository,
            exportCoordinator: ExportCoordinator,
        ): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    // Asking this factory for any other ViewModel class throws
                    // IllegalArgumentException.
                    require(modelClass.isAssignableFrom(ReviewViewModel::class.java))
                    // No scope is passed here, so the ViewModel falls back to viewModelScope.
                    return ReviewViewModel(
                        drafts = drafts,
                        preferences = preferences,
                        enqueueExport = { plan ->
                            exportCoordinator.enqueue(plan)
                        },
                    ) as T
                }
            }
    }
}
