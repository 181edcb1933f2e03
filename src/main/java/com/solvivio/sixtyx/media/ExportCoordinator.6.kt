package com.solvivio.sixtyx.media

import com.solvivio.sixtyx.capture.CapturedFrameCleaner
import com.solvivio.sixtyx.data.DraftRepository
import com.solvivio.sixtyx.data.ExportState
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class ExportCoordinator(
    val drafts: DraftRepository,
    private val planStore: RenderPlanStore,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val nowEpochMs: () -> Long = { System.currentTimeMillis() },
) {

    companion object

    /**
     * Finishes a discard that was already marked, holding the job's state lock while it runs.
     */
    suspend fun resumeDiscard(
        jobId: String,
        capturedFrames: CapturedFrameCleaner,
    ): Result<Unit> = runCatching {
        // The same control is used for both the lock and the release, so the release matches the
        // entry taken here.
        val control = jobControl(jobId)
        try {
            control.stateMutex.withLock { resumeMarkedDiscard(jobId, capturedFrames) }
        } finally {
            // The control is released even when the locked discard throws, so a failed resume does
            // not leave the job's control held.
            releaseJobControl(jobId, control)
        }
    }

    // Deletes the completed and partial output files and the stored render plan of a job.
    private suspend fun discardFiles(jobId: String) {
        withContext(ioDispatcher) {
            planStore.planFile(jobId)
            deleteExactFile(completedFile(jobId))
            deleteExactFile(partialFile(jobId))
            // A plan that cannot be deleted fails the discard instead of being reported as done.
            check(planStore.delete(jobId)) { "Could not delete export plan for $jobId" }
        }
    }

    private suspend fun markDiscarding(jobId: String) {
        val current = requireNotNull(drafts.observeExport(jobId).first()) { "Export job is missing" }
        // A job already marked for discarding returns without another update, so calling this
        // again is harmless.
        if (current.errorCode == "DISCARDING" && current.state == ExportState.CANCELLED) return
        require(current.state == ExportState.SUCCEEDED) {
            "Only a completed export can be discarded"
        }
        // The job stays CANCELLED with DISCARDING until its files are gone, so an interrupted
        // discard can be resumed.
        drafts.updateExport(
            current.copy(
                state = ExportState.CANCELLED,
                errorCode = "DISCARDING",
                updatedAtEpochMs = nowEpochMs(),
            )
        )
    }
}
