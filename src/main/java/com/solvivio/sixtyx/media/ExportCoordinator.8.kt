package com.solvivio.sixtyx.media

import com.solvivio.sixtyx.data.DraftRepository
import com.solvivio.sixtyx.data.ExportJobEntity
import com.solvivio.sixtyx.data.ExportState
import java.io.File
import kotlin.concurrent.withLock
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.withLock

class ExportCoordinator(
    private val drafts: DraftRepository,
    private val renderer: MediaRenderer,
) {
    @Volatile
    private var activeJobId: String? = null

    private suspend fun requestTerminal(jobId: String, requestedState: ExportState) {
        val control = jobControl(jobId)
        try {
            // While the job is still running, the first requested terminal state is kept.
            val terminalState = control.startLock.withLock {
                when (control.phase) {
                    JobPhase.PREPARING, JobPhase.RENDERING ->
                        control.requestedTerminalState ?: requestedState
                            .also { control.requestedTerminalState = it }
                    JobPhase.COMMITTING, JobPhase.DONE -> requestedState
                }.also {
                    // Cancelling the renderer under startLock means the phase cannot move to
                    // COMMITTING between the check and the cancel, so a render that has begun
                    // committing is never cut short.
                    if (control.phase == JobPhase.RENDERING && activeJobId == jobId) {
                        renderer.cancel()
                    }
                }
            }

            control.stateMutex.withLock {
                val current = drafts.observeExport(jobId).first() ?: return@withLock
                // A job already in a terminal state is left as recorded, so a late cancel cannot
                // overwrite a completion or failure.
                if (current.state !in TERMINAL_STATES) {
                    recordTerminal(
                        job = current,
                        state = terminalState,
                        code = terminalCode(terminalState),
                        partial = partialFile(jobId),
                    )
                }
            }
        } finally {
            // Runs even when the lookup or recording throws, so the control is always released.
            releaseJobControl(jobId, control)
        }
    }

    /**
     * Setting COMMITTING and reading the pending request under one lock closes the race with
     * requestTerminal: a request seen here is honoured, and any later one returns its own state
     * without cancelling.
     */
    private fun beginCommit(control: JobControl): ExportState? = control.startLock.withLock {
        control.phase = JobPhase.COMMITTING
        control.requestedTerminalState
    }

    private fun terminalCode(state: ExportState): String = when (state) {
        ExportState.INTERRUPTED -> "INTERRUPTED"
        else -> "CANCELLED"
    }

    private enum class JobPhase {
        PREPARING,
        RENDERING,
        COMMITTING,
        DONE,
    }

    companion object {
        private val TERMINAL_STATES = setOf(
            ExportState.COMPLETED,
            ExportState.FAILED,
            ExportState.CANCELLED,
            ExportState.INTERRUPTED,
        )
    }
}
