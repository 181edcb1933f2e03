/*
 * Turns one export job's render plan and live status into screen state. On creation it computes a
 * size estimate once from the stored plan off the main thread, then collects the coordinator's
 * stream for the job id and maps each emission into ExportUiState, showing Loading while the job
 * is null. Cancelling only passes the job id to the supplied callback.
 */
package com.solvivio.sixtyx.ui.export

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.solvivio.sixtyx.domain.OutputSizeEstimator
import com.solvivio.sixtyx.media.ExportCoordinator
import com.solvivio.sixtyx.media.RenderPlanStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

class ExportViewModel(
    coordinator: ExportCoordinator,
    planStore: RenderPlanStore,
    private val jobId: String,
    scope: CoroutineScope? = null,
    private val onCancel: (String) -> Unit = {}
) : ViewModel() {
    // Tests can pass their own scope; otherwise collection runs until the ViewModel is cleared.
    private val exportScope = scope ?: viewModelScope
    private val mutableUiState = MutableStateFlow<ExportUiState>(ExportUiState.Loading)
    val uiState: StateFlow<ExportUiState> = mutableUiState.asStateFlow()

    init {
        // UNDISPATCHED starts the coroutine at once on the calling thread, up to its first
        // suspension at the switch to IO.
        exportScope.launch(start = CoroutineStart.UNDISPATCHED) {
            // An unreadable plan yields an estimate of 0 bytes.
            val estimatedBytes = withContext(Dispatchers.IO) {
                runCatching {
                    val plan = planStore.read(jobId)
                    OutputSizeEstimator.estimateBytes(
                        durationMs = plan.settings.outputDurationMs,
                        videoBitrate = plan.settings.videoBitrate,
                        audioBitrate = plan.settings.audioBitrate
                    )
                }.getOrDefault(0L)
            }
            // The estimate is computed once before collection starts and reused for every
            // emission, so later plan changes do not update it.
            coordinator.observe(jobId).collect { job ->
                mutableUiState.value = if (job == null) {
                    ExportUiState.Loading
                } else {
                    ExportUiState.Job(
                        state = job.state,
                        progress = (job.progressPermille / 1_000f).coerceIn(0f, 1f),
                        estimatedBytes = estimatedBytes,
                        completedPath = job.completedPath,
                        errorCode = job.errorCode
                    )
                }
            }
        }
    }

    fun cancel() {
        onCancel(jobId)
    }

    companion object {
        fun factory(
            coordinator: ExportCoordinator,
            planStore: RenderPlanStore,
            jobId: String,
            onCancel: (String) -> Unit
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // Only ExportViewModel or a supertype may be requested; any other class throws
                // IllegalArgumentException.
                require(modelClass.isAssignableFrom(ExportViewModel::class.java))
                @Suppress("UNCHECKED_CAST")
                return ExportViewModel(coordinator, planStore, jobId, onCancel = onCancel) as T
            }
        }
    }
}
