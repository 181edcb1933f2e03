package com.solvivio.sixtyx.media

import com.solvivio.sixtyx.capture.CapturedFrameCleaner
import com.solvivio.sixtyx.data.DraftRepository
import com.solvivio.sixtyx.data.ExportState
import com.solvivio.sixtyx.domain.DraftSnapshot
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.withLock

class ExportCoordinator(
    private val drafts: DraftRepository,
    private val planStore: RenderPlanStore,
    private val nowEpochMs: () -> Long,
    private val exportsDirectory: File,
) {
    companion object

    suspend fun cancel(jobId: String) {
        requestTerminal(jobId, ExportState.CANCELLED)
    }

    suspend fun interrupt(jobId: String) {
        requestTerminal(jobId, ExportState.INTERRUPTED)
    }

    fun partialFile(jobId: String): File {
        return File(exportsDirectory, "$jobId.partial.mp4")
    }

    fun completedFile(jobId: String): File {
        return File(exportsDirectory, "$jobId.mp4")
    }

    fun planFile(jobId: String): File {
        return planStore.planFile(jobId)
    }

    /** Moves a completed export of the active draft back into the editing state. */
    suspend fun resumeEditing(jobId: String): Result<Unit> = runCatching {
        val control = jobControl(jobId)
        try {
            // Reading and rewriting the export under the job's state mutex keeps another state
            // change from landing between the check and the update.
            control.stateMutex.withLock {
                val export = requireNotNull(drafts.observeExport(jobId).first()) {
                    "Export is missing"
                }
                // SUCCEEDED_EDITING is accepted too, so a repeated call succeeds and only
                // refreshes the timestamp.
                require(
                    export.state == ExportState.SUCCEEDED ||
                        export.state == ExportState.SUCCEEDED_EDITING
                )
                val draft: DraftSnapshot? = drafts.observeActive().first()
                // Only the export of the currently active draft may return to editing; any other
                // draft fails the Result.
                require(draft != null && draft.id == export.draftId) { "Draft is unavailable" }
                drafts.updateExport(
                    export.copy(
                        state = ExportState.SUCCEEDED_EDITING,
                        updatedAtEpochMs = nowEpochMs(),
                    ),
                )
            }
        } finally {
            releaseJobControl(jobId, control)
        }
    }

    /** Marks the job as discarding, then completes the marked discard. */
    suspend fun discardDraft(
        jobId: String,
        capturedFrames: CapturedFrameCleaner,
    ): DiscardDraftOutcome {
        val control = jobControl(jobId)
        // Any exception from marking or finishing the discard is turned into false, so failures
        // come back as an outcome instead of being thrown.
        val discarded = runCatching {
            control.stateMutex.withLock {
                markDiscarding(jobId)
                resumeMarkedDiscard(jobId, capturedFrames)
            }
            true
        }.getOrDefault(false)
        return if (discarded) {
            releaseJobControl(jobId, control)
            DiscardDraftOutcome.COMPLETED
        } else {
            try {
                // If it cannot be shown that no marker was written, the failure is reported as
                // after the marker.
                if (hasDiscardMarkerOrIsUncertain(jobId)) {
                    DiscardDraftOutcome.FAILED_AFTER_MARKER
                } else {
                    DiscardDraftOutcome.FAILED_BEFORE_MARKER
                }
            } finally {
                // The finally block releases the job control even when the marker check itself
                // throws.
                releaseJobControl(jobId, control)
            }
        }
    }
}
