/*
 * Runs video export jobs from a stored plan to a finished file and keeps each job's record in the
 * DraftRepository in step with that work. enqueue writes the plan and a QUEUED record, run renders
 * into a partial file and moves it to the completed file, and cancel, interrupt, resumeEditing and
 * the discard methods move records between states. Each job has a shared, reference-counted
 * JobControl whose mutex serializes record writes and whose lock guards the phase and any
 * requested stop. Discards write a marker first, so an interrupted discard can be finished later.
 */
package com.solvivio.sixtyx.media

import com.solvivio.sixtyx.capture.CapturedFrameCleaner
import com.solvivio.sixtyx.data.DISCARDING_EXPORT_ERROR
import com.solvivio.sixtyx.data.DraftRepository
import com.solvivio.sixtyx.data.ExportJobEntity
import com.solvivio.sixtyx.data.ExportState
import com.solvivio.sixtyx.domain.DraftSnapshot
import com.solvivio.sixtyx.domain.TimelapsePlan
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.io.path.exists
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The plan store defaults to an "export-plans" folder under filesDirectory. The clock, job id
 * source and URI-release callback can be swapped through the constructor, and the default
 * releaseUriRead reports success without doing anything.
 */
class ExportCoordinator(
    private val drafts: DraftRepository,
    private val renderer: MediaRenderer,
    private val specFactory: (TimelapsePlan) -> CompositionSpec,
    filesDirectory: File,
    private val planStore: RenderPlanStore = RenderPlanStore(File(filesDirectory, "export-plans")),
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val nowEpochMs: () -> Long = ::currentEpochMs,
    private val jobIdFactory: () -> String = { UUID.randomUUID().toString() },
    private val releaseUriRead: (String) -> Result<Unit> = { Result.success(Unit) },
) {
    // Set only inside run's claim step, under the job's state mutex, and cleared in run's finally
    // only if it still names that job. It is volatile because recoverableExport and
    // requestTerminal read it from other coroutines.
    @Volatile
    private var activeJobId: String? = null

    // Holds "<jobId>.partial.mp4" while a job renders and "<jobId>.mp4" once it succeeds.
    private val exportsDirectory = File(filesDirectory, "exports")

    // Every jobControl call must be paired with releaseJobControl. Callers working on the same job
    // share one JobControl and so one state mutex, and the entry is removed when the last user
    // releases it.
    private val jobControls = ConcurrentHashMap<String, JobControl>()

    // Serializes rendering so only one export job renders at a time.
    private val renderMutex = Mutex()

    // The plan is written before the record, so if writing the plan throws, no record is created.
    // temporaryPath names the partial file before any such file exists, and the returned id is
    // what run, observe and cancel expect.
    suspend fun enqueue(plan: TimelapsePlan): String {
        val jobId = jobIdFactory()
        withContext(ioDispatcher) { planStore.write(jobId, plan) }
        drafts.updateExport(
            ExportJobEntity(
                id = jobId,
                draftId = plan.draftId,
                state = ExportState.QUEUED,
                progressPermille = 0,
                temporaryPath = partialFile(jobId).absolutePath,
                completedPath = null,
                errorCode = null,
                updatedAtEpochMs = nowEpochMs(),
            ),
        )
        return jobId
    }

    fun observe(jobId: String): Flow<ExportJobEntity?> = drafts.observeExport(jobId)

    companion object {
        const val ERROR_CANCELLED = "CANCELLED"
        const val ERROR_PLAN_INVALID = "PLAN_INVALID"
        const val ERROR_INTERRUPTED = "INTERRUPTED"
        const val ERROR_OUTPUT_MISSING = "OUTPUT_MISSING"
        const val ERROR_DISCARDING = DISCARDING_EXPORT_ERROR
        private val TERMINAL_STATES = setOf(
            ExportState.SUCCEEDED,
            ExportState.SUCCEEDED_EDITING,
            ExportState.FAILED,
            ExportState.CANCELLED,
            ExportState.INTERRUPTED,
        )

        /**
         * Default wall-clock seam: real epoch milliseconds.
         */
        private fun currentEpochMs(): Long = System.currentTimeMillis()
    }

    // Job ids come from the plan files on disk, so a job whose plan was deleted is never
    // considered. The second pass reads the records again because interrupt has just rewritten
    // some of them. For example, a RUNNING job left by an earlier process becomes INTERRUPTED, and
    // a SUCCEEDED job at time 200 with a non-empty file is returned.
    suspend fun recoverableExport(): ExportJobEntity? {
        val jobIds = withContext(ioDispatcher) {
            planStore.jobIds()
        }
        val exports = jobIds
            .mapNotNull { drafts.observeExport(it).first() }
        // Jobs still marked as running but not owned by this instance were left behind; interrupt them.
        exports
            .filter { it.state == ExportState.RUNNING && it.id != activeJobId }
            .forEach { interrupt(it.id) }

        return jobIds
            .mapNotNull { drafts.observeExport(it).first() }
            .filter { export ->
                when (export.state) {
                    // A SUCCEEDED record counts only if its completed path is set and names a
                    // non-empty file. SUCCEEDED_EDITING and every other terminal state fall to the
                    // else branch and are skipped.
                    ExportState.SUCCEEDED -> export.completedPath?.let(::File)?.let {
                        it.isFile && it.length() > 0L
                    } == true
                    ExportState.QUEUED,
                    ExportState.RUNNING -> true
                    else -> false
                }
            }
            .maxByOrNull { it.updatedAtEpochMs }
    }

    // The render mutex is held through the commit as well as the render, so a second run starts
    // only after the first has written its outcome.
    suspend fun run(jobId: String) {

        renderMutex.withLock {

            runExclusively(jobId)

        }

    }

    // Claims the job under its state lock, renders outside that lock, then records the outcome.
    // Failures are recorded on the job and not rethrown; cancellation is recorded and rethrown.
    private suspend fun runExclusively(jobId: String) {
        // The control is acquired here and released only in the finally below, so the map entry
        // lives for the whole run.
        val control = jobControl(jobId)
        val mutex = control.stateMutex
        val partial = partialFile(jobId)
        val completed = completedFile(jobId)

        try {
            // The job is claimed under the state mutex, so a concurrent cancel either finishes
            // first, making the state terminal so this returns, or waits until the record reads
            // RUNNING. An early return still passes through the finally block.
            val running = mutex.withLock {
                val entity = drafts.observeExport(jobId).first() ?: return
                if (entity.state !in listOf(ExportState.QUEUED, ExportState.RUNNING)) return
                activeJobId = jobId
                // A stale partial file from an earlier attempt is deleted before the plan is read.
                // If the plan read throws RenderPlanFormatException, the handler below records
                // PLAN_INVALID.
                withContext(ioDispatcher) { prepareOutput(partial) }
                val plan = withContext(ioDispatcher) { planStore.read(jobId) }
                // A RUNNING record being claimed again keeps its progress but is capped at 999.
                val updated = entity.copy(
                    state = ExportState.RUNNING,
                    progressPermille = entity.progressPermille.coerceIn(0, 999),
                    temporaryPath = partial.absolutePath,
                    completedPath = null,
                    errorCode = null,
                    updatedAtEpochMs = nowEpochMs()
                )
                drafts.updateExport(updated)
                updated to plan
            }
            val plan = running.second

            // The progress writer is closed and joined even when rendering throws. This keeps its
            // record writes from overlapping the outcome being recorded.
            val result = coroutineScope {
                // Because the channel is conflated, the renderer's callback never waits. If 120,
                // 130 and 140 arrive while the writer is busy, only 140 is written.
                val progress = Channel<Int>(Channel.CONFLATED)
                val progressWriter = launch { writeProgress(progress, mutex, jobId) }
                try {
                    val spec = withContext(ioDispatcher) { compositionSpec(plan) }
                    // The phase changes under the same lock that requestTerminal uses. A stop
                    // requested while PREPARING is seen here and the render is skipped, while a
                    // later stop sees RENDERING and cancels the renderer. UNDISPATCHED runs the
                    // render up to its first suspension before the lock is released.
                    val render = control.startLock.withLock {
                        if (control.requestedTerminalState != null) return@withLock null
                        control.phase = JobPhase.RENDERING
                        async(start = CoroutineStart.UNDISPATCHED) {
                            renderExport(spec, partial, progress)
                        }
                    }
                    // A null render means a stop was requested before the render began. The
                    // Cancelled result is then replaced by the requested state at commit.
                    render?.await() ?: RenderResult.Cancelled
                } finally {
                    progress.close()
                    progressWriter.join()
                }
            }
            // From COMMITTING onward, requestTerminal no longer stores requests. A stop stored
            // earlier overrides the render result: a Success that finishes after a cancel during
            // rendering is recorded as CANCELLED and its partial file is deleted. Results other
            // than Success or Failure are recorded as CANCELLED.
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
            // The renderer is stopped, and the outcome is written under NonCancellable so its
            // suspending record writes still finish. INTERRUPTED is used when no stop was
            // requested, and the cancellation is rethrown to the caller.
            renderer.cancel()
            withContext(NonCancellable) {
                recordCancellation(
                    jobId,
                    mutex,
                    partial,
                    beginCommit(control) ?: ExportState.INTERRUPTED
                )
            }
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
                    if (thrown is RenderPlanFormatException) ERROR_PLAN_INVALID else "EXPORT_FAILED"
                recordFailure(jobId, mutex, code, partial)
            }
        } finally {
            // After DONE, requestTerminal writes the requested state straight to the record.
            // activeJobId is cleared only if it still names this job.
            control.startLock.withLock { control.phase = JobPhase.DONE }
            if (activeJobId == jobId) activeJobId = null
            releaseJobControl(jobId, control)
        }
    }

    // Behaves like interrupt except that it stores CANCELLED with the CANCELLED code.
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
            control.stateMutex.withLock {
                val export = requireNotNull(drafts.observeExport(jobId).first()) {
                    "Export is missing"
                }
                require(
                    export.state == ExportState.SUCCEEDED ||
                        export.state == ExportState.SUCCEEDED_EDITING
                )
                // Only the currently active draft is accepted, and it must be the draft the export
                // was made from.
                val draft: DraftSnapshot? = drafts.observeActive().first()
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
        // Marking and finishing happen under one hold of the state mutex, so no run or cancel can
        // write the record between the two steps.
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
                // For example, if deleting captured frames fails after the marker was written, the
                // record reads CANCELLED with the discarding code, and the caller gets
                // FAILED_AFTER_MARKER and can finish through resumeDiscard.
                if (hasDiscardMarkerOrIsUncertain(jobId)) {
                    DiscardDraftOutcome.FAILED_AFTER_MARKER
                } else {
                    DiscardDraftOutcome.FAILED_BEFORE_MARKER
                }
            } finally {
                releaseJobControl(jobId, control)
            }
        }
    }

    // Any failure to read the job counts as "uncertain" and is treated like a discard marker.
    private suspend fun hasDiscardMarkerOrIsUncertain(jobId: String): Boolean = runCatching {
        val job = drafts.observeExport(jobId).first()
        // A missing record yields false.
        job?.state == ExportState.CANCELLED && job.errorCode == ERROR_DISCARDING
    }.getOrDefault(true)

    // Each marked job is finished under its own state mutex. The first failure stops the loop and
    // makes the whole Result a failure, so the count is returned only when every pending discard
    // completed.
    suspend fun resumePendingDiscards(capturedFrames: CapturedFrameCleaner): Result<Int> = runCatching {
        val pending = drafts.pendingDiscards()
        pending.forEach { job ->
            val control = jobControl(job.id)
            try {
                control.stateMutex.withLock {
                    resumeMarkedDiscard(job.id, capturedFrames)
                }
            } finally {
                releaseJobControl(job.id, control)
            }
        }
        pending.size
    }

    /**
     * Finishes a discard that was already marked, holding the job's state lock while it runs.
     */
    suspend fun resumeDiscard(
        jobId: String,
        capturedFrames: CapturedFrameCleaner,
    ): Result<Unit> = runCatching {
        // Fails unless the record already carries the discard marker written by discardDraft.
        val control = jobControl(jobId)
        try {
            control.stateMutex.withLock { resumeMarkedDiscard(jobId, capturedFrames) }
        } finally {
            releaseJobControl(jobId, control)
        }
    }

    // Deletes the completed and partial output files and the stored render plan of a job.
    private suspend fun discardFiles(jobId: String) {
        // Files that are already gone are skipped. A plan that cannot be deleted throws, which
        // stops the discard before the record is removed, so the marker survives for a retry.
        withContext(ioDispatcher) {
            completedFile(jobId).deleteExactFile()
            partialFile(jobId).deleteExactFile()
            check(planStore.delete(jobId)) { "Could not delete export plan for $jobId" }
        }
    }

    // Returns at once if the marker is already present, so repeating a discard does not fail. Only
    // SUCCEEDED can be marked, and SUCCEEDED_EDITING is rejected with IllegalArgumentException.
    private suspend fun markDiscarding(jobId: String) {
        val current = requireNotNull(drafts.observeExport(jobId).first()) { "Export job is missing" }
        if (current.errorCode == ERROR_DISCARDING && current.state == ExportState.CANCELLED) return
        require(current.state == ExportState.SUCCEEDED) {
            "Only a completed export can be discarded"
        }
        drafts.updateExport(
            current.copy(
                state = ExportState.CANCELLED,
                errorCode = ERROR_DISCARDING,
                updatedAtEpochMs = nowEpochMs(),
            )
        )
    }

    // The marker record is deleted last, so an exception at any earlier step leaves it in place,
    // and a retry runs every step from the start.
    private suspend fun resumeMarkedDiscard(jobId: String, capturedFrames: CapturedFrameCleaner) {
        val job = drafts.observeExport(jobId).first()
            ?: throw IllegalArgumentException("Discard marker is missing")
        require(job.state == ExportState.CANCELLED && job.errorCode == ERROR_DISCARDING) {
            "Export is not marked for discard"
        }
        capturedFrames.deleteDraft(job.draftId).getOrThrow()
        val active = drafts.observeActive().first()?.takeIf { it.id == job.draftId }
        active?.let { draft ->
            draft.sources.map { it.uri }
                .plus(listOfNotNull(draft.soundtrackUri))
                .distinct()
                .filter { it.startsWith("content://") }
                .forEach { releaseUriRead(it).getOrThrow() }
        }
        // Each edited export of the draft loses its files and plan before its own record is
        // deleted.
        drafts.editedExports(job.draftId).forEach { editedJob ->
            discardFiles(editedJob.id)
            drafts.deleteEditedExport(editedJob.id)
        }
        discardFiles(job.id)
        // The active draft is read again so that it is cleared only if it is still this job's
        // draft.
        if (drafts.observeActive().first()?.id == job.draftId) drafts.clearActive()
        drafts.deleteDiscardingExport(job.id)
    }

    // With NOFOLLOW_LINKS, a symbolic link is checked and deleted as a link, not followed to its
    // target. Files.delete throws on failure, whereas File.delete only returns false.
    private fun File.deleteExactFile() {
        val exactPath = toPath()
        if (exactPath.exists(LinkOption.NOFOLLOW_LINKS)) Files.delete(exactPath)
    }

    // compute runs atomically per key. The first caller creates the control and takes it from 0 to
    // 1 user, and concurrent callers get the same instance with a higher count.
    private fun jobControl(jobId: String): JobControl = checkNotNull(jobControls.compute(jobId) { _, current ->
        (current ?: JobControl()).also { it.users += 1 }
    })

    // Drops the control from the map once its last user has released it.
    private fun releaseJobControl(jobId: String, control: JobControl) {
        // Returning null from computeIfPresent removes the entry. For example, run holds 1 and
        // cancel raises it to 2; cancel's release leaves 1 and run's release removes the entry.
        // The identity check ensures the control released is the one still in the map.
        jobControls.computeIfPresent(jobId) { _, current ->
            check(current === control)
            current.users -= 1
            current.takeIf { it.users > 0 }
        }
    }

    // Stops asked for during PREPARING or RENDERING are stored so that run honours them at commit.
    // The record is also written at once if it is not yet terminal.
    private suspend fun requestTerminal(jobId: String, requestedState: ExportState) {
        val control = jobControl(jobId)
        try {
            // While the job is still running, the first requested terminal state is kept.
            val terminalState = control.startLock.withLock {
                // The also applies only to requestedState, so it is stored just when nothing was
                // stored before. A cancel followed by an interrupt during rendering keeps
                // CANCELLED, and both calls write CANCELLED.
                when (control.phase) {
                    JobPhase.PREPARING, JobPhase.RENDERING ->
                        control.requestedTerminalState ?: requestedState
                            .also { control.requestedTerminalState = it }
                    JobPhase.COMMITTING, JobPhase.DONE -> requestedState
                }.also {
                    // The renderer is cancelled only while this job is the one rendering, not
                    // while it is preparing or waiting for the render mutex.
                    if (control.phase == JobPhase.RENDERING && activeJobId == jobId) {
                        renderer.cancel()
                    }
                }
            }

            // Once this writes a terminal state, run's later outcome step finds it terminal and
            // only deletes the partial file.
            control.stateMutex.withLock {
                val current = drafts.observeExport(jobId).first() ?: return@withLock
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
            releaseJobControl(jobId, control)
        }
    }

    // After this returns, a stop request no longer reaches run's outcome. It only writes the
    // record.
    private fun beginCommit(control: JobControl): ExportState? = control.startLock.withLock {
        control.phase = JobPhase.COMMITTING
        control.requestedTerminalState
    }

    // Any state other than INTERRUPTED, including CANCELLED, maps to the CANCELLED code.
    private fun terminalCode(state: ExportState): String = when (state) {
        ExportState.INTERRUPTED -> ERROR_INTERRUPTED
        else -> ERROR_CANCELLED
    }


    // Under [mutex]: drops the partial output if the job already ended, fails the job if the
    // output is missing, otherwise moves it into the exports folder and marks the job as succeeded.
    private suspend fun recordSuccess(jobId: String, mutex: Mutex, partial: File, completed: File) {
        mutex.withLock {
            val current = drafts.observeExport(jobId).first() ?: return
            if (current.state in TERMINAL_STATES) {
                withContext(ioDispatcher) { deletePartialOnSuccess(partial) }
                return
            }
            // A zero-length partial file counts as missing output.
            if (!partial.isFile || partial.length() <= 0L) {
                recordTerminal(current, ExportState.FAILED, ERROR_OUTPUT_MISSING, partial)
                return
            }
            // The folder is checked again just before the move, in addition to the check in
            // prepareOutput.
            check(exportsDirectory.isDirectory || exportsDirectory.mkdirs()) {
                "Could not create ${exportsDirectory.absolutePath}"
            }
            // A failed move throws, so the job is recorded as failed rather than succeeded.
            withContext(ioDispatcher) { moveToCompleted(partial, completed) }
            // This is the only place where progress is set to 1000.
            drafts.updateExport(
                current.copy(
                    state = ExportState.SUCCEEDED,
                    progressPermille = 1000,
                    temporaryPath = null,
                    completedPath = completed.absolutePath,
                    errorCode = null,
                    updatedAtEpochMs = nowEpochMs()
                )
            )
        }
    }

    // Marks the job as FAILED unless it already reached a terminal state,
    // in which case only the partial output is cleaned up.
    private suspend fun recordFailure(jobId: String, mutex: Mutex, code: String, partial: File) {
        mutex.withLock {
            val entity: ExportJobEntity = drafts.observeExport(jobId).first() ?: return
            if (entity.state in TERMINAL_STATES) {
                withContext(ioDispatcher) { deletePartialOnFailure(partial) }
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
        terminalState: ExportState = ExportState.CANCELLED,
    ) {
        mutex.withLock {
            val entity: ExportJobEntity = drafts.observeExport(jobId).first() ?: return
            if (entity.state in TERMINAL_STATES) {
                withContext(ioDispatcher) { deletePartialOnCancellation(partial) }
            } else {
                recordTerminal(entity, terminalState, terminalCode(terminalState), partial)
            }
        }
    }

    // users counts the holders taken through jobControl. stateMutex serializes read-modify-write
    // of the job record. startLock is a blocking lock held only briefly, guarding phase and
    // requestedTerminalState.
    private class JobControl(
        var users: Int = 0,
        val stateMutex: Mutex = Mutex(),
        val startLock: ReentrantLock = ReentrantLock(),
        var phase: JobPhase = JobPhase.PREPARING,
        var requestedTerminalState: ExportState? = null,
    )

    // Deletes the partial file before writing the terminal record, which clears temporaryPath and
    // completedPath so the stored job never points at a file. A missing or null partial skips
    // deletion and still records the state and code.
    private suspend fun recordTerminal(
        job: ExportJobEntity,
        state: ExportState,
        code: String,
        partial: File?,
    ) {
        withContext(ioDispatcher) {
            // File checks and deletion remain blocking I/O. Keep them off UI/main callers.
            partial?.let { if (it.exists()) deletePartialOnTerminal(it) }
        }
        // Progress is capped below 1000 so a terminal record never reads as complete.
        drafts.updateExport(
            job.copy(
                state = state,
                progressPermille = job.progressPermille.coerceIn(0, 999),
                temporaryPath = null,
                completedPath = null,
                errorCode = code,
                updatedAtEpochMs = nowEpochMs(),
            ),
        )
    }

    // A run moves through these phases in declaration order. A newly created control starts in
    // PREPARING.
    private enum class JobPhase {
        PREPARING,
        RENDERING,
        COMMITTING,
        DONE,
    }

    // Builds the composition spec for the plan via the coordinator's spec factory.
    private suspend fun compositionSpec(plan: TimelapsePlan): CompositionSpec = specFactory(plan)

    // Makes sure the exports folder exists and drops a partial file left by an earlier attempt.
    private suspend fun CoroutineScope.prepareOutput(partial: File) {
        check(exportsDirectory.isDirectory || exportsDirectory.mkdirs()) {
            "Could not create ${exportsDirectory.absolutePath}"
        }
        deletePartialFile(partial)
    }

    // Renders the spec into the partial file, forwarding progress values to the channel.
    private suspend fun renderExport(
        spec: CompositionSpec,
        partial: File,
        progress: Channel<Int>,
    ): RenderResult =
        renderer.render(spec, partial) { permille -> progress.trySend(permille) }

    // Writes each reported progress value to the export job while it is still running.
    private suspend fun writeProgress(
        progress: Channel<Int>,
        mutex: Mutex,
        jobId: String,
    ) {
        // The loop ends when run closes the channel. Each value is written only while the record
        // is RUNNING, so it cannot overwrite a terminal state, and a reported 1000 is stored as
        // 999.
        for (permille in progress) {
            mutex.withLock {
                val current = drafts.observeExport(jobId).first() ?: return@withLock
                if (current.state != ExportState.RUNNING) return@withLock
                drafts.updateExport(
                    current.copy(progressPermille = permille.coerceIn(0, 999), updatedAtEpochMs = nowEpochMs()),
                )
            }
        }
    }

    // Atomically moves the partial file onto the completed file, replacing any existing one.
    private fun moveToCompleted(partial: File, completed: File): Path =
        Files.move(
            partial.toPath(),
            completed.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING,
        )

    // Returns false when no partial file existed, and callers ignore the result.
    private suspend fun CoroutineScope.deletePartialFile(partial: File): Boolean {
        return partial.delete()
    }

    // Deletes the partial output file when an export is cancelled.
    private fun deletePartialOnCancellation(partial: File): Boolean = partial.delete()

    // Deletes the partial output file when an export fails.
    private fun deletePartialOnFailure(partial: File): Boolean = partial.delete()

    // Deletes the partial output file on the success path.
    private fun deletePartialOnSuccess(partial: File): Boolean = partial.delete()

    // Deletes the partial output file when an export reaches a terminal state.
    private fun deletePartialOnTerminal(partial: File): Boolean = partial.delete()
}
