/*
 * Drives the result screen through ResultPhase states kept in one StateFlow, letting the user save
 * or share the finished video, reopen its draft, or discard it and prepare a new one. Each public
 * action first checks the current phase. Edit, cleanup and preparation actions set a busy phase
 * before launching, so repeated taps fail that check. Discarding goes through ExportCoordinator,
 * then the caller's prepareDraft runs, and onReady fires only after NAVIGATING is set; each
 * failure lands in its own phase with a matching retry method.
 */
package com.solvivio.sixtyx.ui.result

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.solvivio.sixtyx.capture.CapturedFrameCleaner
import com.solvivio.sixtyx.media.DiscardDraftOutcome
import com.solvivio.sixtyx.media.ExportCoordinator
import com.solvivio.sixtyx.media.OutputPublisher
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class ResultViewModel(
    private val coordinator: ExportCoordinator,
    private val publisher: OutputPublisher,
    private val capturedFrames: CapturedFrameCleaner,
    private val jobId: String,
    val resultFile: File,
    scope: CoroutineScope? = null,
) : ViewModel() {
    private val resultScope = scope ?: viewModelScope
    private val mutableUiState = MutableStateFlow(ResultUiState())
    val uiState: StateFlow<ResultUiState> = mutableUiState.asStateFlow()

    /**
     * Allowed only in RESULT_AVAILABLE or CLEANUP_START_FAILED; that phase is captured as
     * returnPhase, so the screen goes back to it when the copy ends, whether it succeeded or not.
     */
    fun save(destination: Uri) {
        if (!mutableUiState.value.artifactActionsEnabled) return
        if (!resultFile.isFile) {
            mutableUiState.value = mutableUiState.value.copy(message = "Result file is unavailable")
            return
        }
        val returnPhase = mutableUiState.value.phase
        resultScope.launch {
            // A fresh SAVING state clears any earlier message and starts progress at 0.
            mutableUiState.value = ResultUiState(ResultPhase.SAVING)
            // Progress is copied over total, clamped to 0..1: 512 of 2048 gives 0.25, and a total
            // of 0 or less gives 0 instead of dividing by zero.
            val result = publisher.copyToDocument(resultFile, destination) { copied, total ->
                mutableUiState.value = mutableUiState.value.copy(
                    saveProgress = if (total > 0) (copied.toFloat() / total).coerceIn(0f, 1f) else 0f,
                )
            }
            mutableUiState.value = completedSaveState(returnPhase, result.isSuccess)
        }
    }

    /**
     * Returns null with no message when actions are disabled or the file is gone; only an
     * exception from the publisher sets the share error.
     */
    fun shareUri(): Uri? {
        if (!mutableUiState.value.artifactActionsEnabled || !resultFile.isFile) return null
        return runCatching { publisher.shareUri(resultFile) }.getOrElse {
            mutableUiState.value = mutableUiState.value.copy(message = "Could not share video")
            null
        }
    }

    fun createAnother(
        prepareDraft: suspend () -> Unit,
        onReady: () -> Unit,
    ) {
        if (!mutableUiState.value.createAnotherEnabled) return
        startCleanup(prepareDraft, onReady)
    }

    /**
     * On failure the default state puts the screen back in RESULT_AVAILABLE, with a message.
     */
    fun editTimelapse(onReady: () -> Unit) {
        if (mutableUiState.value.phase != ResultPhase.RESULT_AVAILABLE) return
        mutableUiState.value = ResultUiState(ResultPhase.OPENING_DRAFT)
        resultScope.launch {
            coordinator.resumeEditing(jobId)
                .onSuccess {
                    mutableUiState.value = ResultUiState(ResultPhase.NAVIGATING)
                    onReady()
                }
                .onFailure {
                    mutableUiState.value = ResultUiState(
                        message = "Could not reopen this draft. Your video is still available.",
                    )
                }
        }
    }

    fun retryStartCleanup(
        prepareDraft: suspend () -> Unit,
        onReady: () -> Unit,
    ) {
        // Restarts the discard from the beginning with discardDraft, unlike retryCleanup.
        if (mutableUiState.value.phase != ResultPhase.CLEANUP_START_FAILED) return
        startCleanup(prepareDraft, onReady)
    }

    private fun startCleanup(
        prepareDraft: suspend () -> Unit,
        onReady: () -> Unit,
    ) {
        mutableUiState.value = ResultUiState(ResultPhase.DISCARDING)
        resultScope.launch {
            // COMPLETED moves on to preparation. FAILED_BEFORE_MARKER leads to
            // CLEANUP_START_FAILED, where save and share stay enabled. FAILED_AFTER_MARKER leads
            // to CLEANUP_FAILED, which only retryCleanup accepts.
            when (coordinator.discardDraft(jobId, capturedFrames)) {
                DiscardDraftOutcome.COMPLETED -> runDraftPreparation(prepareDraft, onReady)
                DiscardDraftOutcome.FAILED_BEFORE_MARKER -> mutableUiState.value = cleanupStartFailedState()
                DiscardDraftOutcome.FAILED_AFTER_MARKER -> mutableUiState.value = cleanupFailedState()
            }
        }
    }

    fun retryCleanup(
        prepareDraft: suspend () -> Unit,
        onReady: () -> Unit,
    ) {
        if (mutableUiState.value.phase != ResultPhase.CLEANUP_FAILED) return
        mutableUiState.value = ResultUiState(ResultPhase.DISCARDING)
        resultScope.launch {
            // Continues the interrupted discard; a failure returns to CLEANUP_FAILED, and
            // return@launch skips draft preparation.
            coordinator.resumeDiscard(jobId, capturedFrames).onFailure {
                mutableUiState.value = cleanupFailedState()
                return@launch
            }
            runDraftPreparation(prepareDraft, onReady)
        }
    }

    fun retryDraftPreparation(
        prepareDraft: suspend () -> Unit,
        onReady: () -> Unit,
    ) {
        if (mutableUiState.value.phase != ResultPhase.PREPARATION_FAILED) return
        mutableUiState.value = ResultUiState(ResultPhase.PREPARING_DRAFT)
        resultScope.launch { runDraftPreparation(prepareDraft, onReady) }
    }

    /**
     * Cancellation is rethrown, so a cancelled scope ends the coroutine instead of showing
     * PREPARATION_FAILED. Any other exception shows PREPARATION_FAILED and skips onReady.
     */
    private suspend fun runDraftPreparation(
        prepareDraft: suspend () -> Unit,
        onReady: () -> Unit,
    ) {
        mutableUiState.value = ResultUiState(ResultPhase.PREPARING_DRAFT)
        try {
            prepareDraft()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            mutableUiState.value = ResultUiState(
                phase = ResultPhase.PREPARATION_FAILED,
                message = "Could not prepare a new draft",
            )
            return
        }
        mutableUiState.value = ResultUiState(ResultPhase.NAVIGATING)
        onReady()
    }

    private fun cleanupFailedState(): ResultUiState = ResultUiState(
            phase = ResultPhase.CLEANUP_FAILED,
            message = "Could not finish clearing timelapse files",
        )

    private fun cleanupStartFailedState(): ResultUiState = ResultUiState(
            phase = ResultPhase.CLEANUP_START_FAILED,
            message = "Could not start clearing timelapse files",
        )

    companion object {
        fun factory(
            coordinator: ExportCoordinator,
            publisher: OutputPublisher,
            capturedFrames: CapturedFrameCleaner,
            jobId: String,
            completedPath: String,
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // Builds the result File from completedPath; the require fails for a class that
                // ResultViewModel cannot be assigned to.
                require(modelClass.isAssignableFrom(ResultViewModel::class.java))
                @Suppress("UNCHECKED_CAST")
                return ResultViewModel(coordinator, publisher, capturedFrames, jobId, File(completedPath)) as T
            }
        }
    }
}

/**
 * Returns to the phase held before saving, with progress back at 0. For example, a successful save
 * started in CLEANUP_START_FAILED keeps that phase and replaces the cleanup message with "Video
 * saved".
 */
internal fun completedSaveState(
    returnPhase: ResultPhase,
    succeeded: Boolean,
): ResultUiState = ResultUiState(
    phase = returnPhase,
    message = if (succeeded) "Video saved" else "Could not save video",
)
