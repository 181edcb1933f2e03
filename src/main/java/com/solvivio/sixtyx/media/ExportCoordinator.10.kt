package com.solvivio.sixtyx.media

import com.solvivio.sixtyx.data.DraftRepository
import com.solvivio.sixtyx.data.ExportJobEntity
import com.solvivio.sixtyx.data.ExportState
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class ExportCoordinator(
    private val drafts: DraftRepository,
    private val ioDispatcher: CoroutineDispatcher,
) {
    // Marks the job as FAILED unless it already reached a terminal state,
    // in which case only the partial output is cleaned up.
    private suspend fun recordFailure(jobId: String, mutex: Mutex, code: String, partial: File) {
        // Holding the lock across the read and the write keeps another recorder from finishing the
        // job between the state check and recordTerminal.
        mutex.withLock {
            // When no job row exists, this returns without deleting the partial file.
            val entity: ExportJobEntity = drafts.observeExport(jobId).first() ?: return
            if (entity.state in TERMINAL_STATES) {
                // The earlier terminal state is kept; only the leftover output file is removed.
                withContext(ioDispatcher) { partial.delete() }
            } else {
                recordTerminal(entity, ExportState.FAILED, code, partial)
            }
        }
    }

    // Marks the job as cancelled (or interrupted) unless it already reached a terminal state,
    // in which case only the partial output is cleaned up.
    private suspend fun recordCancellation(
        jobId: String,
        mutex: Mutex,
        partial: File,
        defaultState: ExportState = ExportState.CANCELLED,
    ) {
        mutex.withLock {
            val entity: ExportJobEntity = drafts.observeExport(jobId).first() ?: return
            if (entity.state in TERMINAL_STATES) {
                withContext(ioDispatcher) { partial.delete() }
            } else {
                // The code string follows the state, e.g. INTERRUPTED gives "INTERRUPTED" and any
                // other state gives "CANCELLED".
                val code = if (defaultState == ExportState.INTERRUPTED) "INTERRUPTED" else "CANCELLED"
                recordTerminal(entity, defaultState, code, partial)
            }
        }
    }

    private companion object {
        /**
         * FAILED and INTERRUPTED are absent, so a job already in either state can still be
         * overwritten by a later failure or cancellation record.
         */
        val TERMINAL_STATES = setOf(
            ExportState.SUCCEEDED,
            ExportState.CANCELLED,
            ExportState.DISCARDED,
            ExportState.PURGED,
        )
    }
}
