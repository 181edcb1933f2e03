package com.solvivio.sixtyx.media

import com.solvivio.sixtyx.capture.CapturedFrameCleaner
import com.solvivio.sixtyx.data.DraftRepository
import com.solvivio.sixtyx.data.ExportState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.withLock

class ExportCoordinator(
    private val drafts: DraftRepository,
) {

    companion object

    // Any failure to read the job counts as "uncertain" and is treated like a discard marker.
    private suspend fun hasDiscardMarkerOrIsUncertain(jobId: String): Boolean = runCatching {
        val job = drafts.observeExport(jobId).first()
        // A cancelled job only counts as marked when its error code is also "DISCARDING".
        job?.state == ExportState.CANCELLED && job.errorCode == "DISCARDING"
    }.getOrDefault(true)

    /**
     * The first failing job stops the loop, and the whole call returns a failure, leaving later
     * jobs untouched.
     */
    suspend fun resumePendingDiscards(capturedFrames: CapturedFrameCleaner): Result<Int> = runCatching {
        val pending = drafts.pendingDiscards()
        pending.forEach { job ->
            val control = jobControl(job.id)
            try {
                control.stateMutex.withLock {
                    resumeMarkedDiscard(job.id, capturedFrames)
                }
            } finally {
                // Release the job control in finally so it is returned even when the resumed
                // discard throws.
                releaseJobControl(job.id, control)
            }
        }
        // Counts the pending jobs read at the start.
        pending.size
    }

}
