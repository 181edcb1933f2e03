package com.solvivio.sixtyx.media

import com.solvivio.sixtyx.data.DraftRepository
import com.solvivio.sixtyx.data.ExportState
import java.util.concurrent.CancellationException
import kotlin.concurrent.withLock
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class ExportCoordinator(
    private val drafts: DraftRepository,
    private val renderer: MediaRenderer,
    private val planStore: RenderPlanStore,
    private val ioDispatcher: CoroutineDispatcher,
    private val nowEpochMs: () -> Long
) {
    @Volatile
    private var activeJobId: String? = null

    private enum class JobPhase {
        PREPARING,
        RENDERING,
        COMMITTING,
        DONE
    }

    // Claims the job under its state lock, renders outside that lock, then records the outcome.
    // Failures are recorded on the job and not rethrown; cancellation is recorded and rethrown.
    private suspend fun runExclusively(jobId: String) {
        val control = jobControl(jobId)
        val mutex = control.stateMutex
        val partial = partialFile(jobId)
        val completed = completedFile(jobId)

        try {
            val running = mutex.withLock {
                val entity = drafts.observeExport(jobId).first() ?: return
                // Only QUEUED or RUNNING jobs are claimed; a missing or already finished job exits
                // without touching any state.
                if (entity.state !in listOf(ExportState.QUEUED, ExportState.RUNNING)) return
                activeJobId = jobId
                withContext(ioDispatcher) { prepareOutput(partial) }
                val plan = withContext(ioDispatcher) { planStore.read(jobId) }
                val updated = entity.copy(
                    state = ExportState.RUNNING,
                    progressPermille = entity.progressPermille.coerceIn(0, 999),
                    partialPath = partial.absolutePath,
                    outputPath = null,
                    errorCode = null,
                    updatedAt = nowEpochMs()
                )
                drafts.updateExport(updated)
                updated to plan
            }
            val plan = running.second

            val result = coroutineScope {
                val progress = Channel<Int>(Channel.CONFLATED)
                val progressWriter = launch { writeProgress(progress, mutex, jobId) }
                try {
                    val spec = withContext(ioDispatcher) { compositionSpec(plan) }
                    // startLock orders this against requests to end the job: if one was already
                    // recorded, rendering never starts and the result becomes Cancelled.
                    val render = control.startLock.withLock {
                        if (control.requestedTerminalState != null) return@withLock null
                        control.phase = JobPhase.RENDERING
                        // UNDISPATCHED runs render up to its first suspension before startLock is
                        // released, so the job is truly rendering once the phase says RENDERING.
                        async(start = CoroutineStart.UNDISPATCHED) {
                            renderer.render(spec, partial, progress)
                        }
                    }
                    render?.await() ?: RenderResult.Cancelled
                } finally {
                    // Closing the channel ends writeProgress; joining it stops a late progress
                    // write from landing after the outcome is recorded.
                    progress.close()
                    progressWriter.join()
                }
            }
            // Checked after rendering, so a cancel or terminal state requested mid-render wins
            // over the render's own result, including a Success.
            val requestedTerminal = beginCommit(control)
            if (requestedTerminal != null) recordCancellation(
                jobId,
                mutex,
                partial,
                requestedTerminal
            )
            else when (result) {
                is RenderResult.Success -> recordSuccess(jobId, mutex, partial, completed)
                is RenderResult.Failure -> recordFailure(jobId, mutex, result.code, partial)
                else -> recordCancellation(jobId, mutex, partial)
            }
        } catch (cancelled: CancellationException) {
            renderer.cancel()
            // NonCancellable lets the outcome be written even though this coroutine is already
            // cancelled; a requested terminal state still takes precedence over INTERRUPTED.
            withContext(NonCancellable) {
                recordCancellation(
                    jobId,
                    mutex,
                    partial,
                    beginCommit(control) ?: ExportState.INTERRUPTED
                )
            }
            // Rethrown so the caller's cancellation is not swallowed, unlike other failures, which
            // are only recorded.
            throw cancelled
        } catch (thrown: Throwable) {
            val requestedTerminal = beginCommit(control)
            if (requestedTerminal != null) recordCancellation(
                jobId,
                mutex,
                partial,
                requestedTerminal
            )
            else {
                val code =
                    if (thrown is RenderPlanFormatException) "PLAN_INVALID" else "EXPORT_FAILED"
                recordFailure(jobId, mutex, code, partial)
            }
        } finally {
            // Set under startLock so a concurrent request to end the job sees DONE and does not
            // wait for a render.
            control.startLock.withLock { control.phase = JobPhase.DONE }
            // Cleared only if still ours, so another job that has since claimed the slot keeps it.
            if (activeJobId == jobId) activeJobId = null
            releaseJobControl(jobId, control)
        }
    }
}
