package com.solvivio.sixtyx.media

import com.solvivio.sixtyx.data.DraftRepository
import com.solvivio.sixtyx.data.ExportJobEntity
import com.solvivio.sixtyx.data.ExportState
import java.io.File
import java.util.concurrent.locks.ReentrantLock
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

class ExportCoordinator(
    val drafts: DraftRepository,
    val outputs: ExportOutputStore,
    val progressPublisher: ExportProgressPublisher = ExportProgressPublisher.None,
    val readinessGate: ExportReadinessGate = ExportReadinessGate.Ready,
    private val nowEpochMs: () -> Long = { System.currentTimeMillis() },
    private val ioDispatcher: CoroutineDispatcher,
) {
    // Per-job control state: a user count, a suspending mutex, a blocking start lock, the current
    // phase, and any terminal state that has been requested.
    private class JobControl(
        var users: Int = 0,
        val stateMutex: Mutex = Mutex(),
        val startLock: ReentrantLock = ReentrantLock(),
        var phase: JobPhase = JobPhase.PREPARING,
        var requestedTerminalState: ExportState? = null,
    )

    companion object

    // Deletes the partial file before writing the terminal record, which clears outputUri and
    // partialPath so the stored job never points at a file. A missing or null partial skips
    // deletion and still records the state and code.
    private suspend fun recordTerminal(
        job: ExportJobEntity,
        state: ExportState,
        code: String,
        partial: File?,
    ) {
        withContext(ioDispatcher) {
            // File checks and deletion remain blocking I/O. Keep them off UI/main callers.
            partial?.let { if (it.exists()) it.delete() }
        }
        // Progress is capped below 1000 so a terminal record never reads as complete.
        drafts.updateExport(
            job.copy(
                state = state,
                progressPermille = job.progressPermille.coerceIn(0, 999),
                outputUri = null,
                partialPath = null,
                code = code,
                updatedAt = nowEpochMs(),
            ),
        )
    }

    // Phases are listed in the order a job moves through them.
    private enum class JobPhase {
        PREPARING,
        RENDERING,
        COMMITTING,
        DONE,
    }
}
