package com.solvivio.sixtyx.media

import com.solvivio.sixtyx.data.DraftRepository
import com.solvivio.sixtyx.data.ExportJobEntity
import com.solvivio.sixtyx.data.ExportState
import com.solvivio.sixtyx.domain.TimelapsePlan
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * Coordinates export jobs: persists each plan by job id, records job state through the draft
 * repository and exposes it for observation.
 */
class ExportCoordinator(
    private val drafts: DraftRepository,
    private val renderer: MediaRenderer,
    private val specFactory: (TimelapsePlan) -> CompositionSpec,
    filesDirectory: File,
    private val planStore: RenderPlanStore = RenderPlanStore(File(filesDirectory, "export-plans")),
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val nowEpochMs: () -> Long = System::currentTimeMillis,
    private val jobIdFactory: () -> String = { UUID.randomUUID().toString() },
    private val releaseUriRead: (String) -> Result<Unit> = { Result.success(Unit) },
) {
    @Volatile
    private var activeJobId: String? = null

    private val exportsDirectory = File(filesDirectory, "exports")

    private val jobControls = ConcurrentHashMap<String, JobControl>()

    // Serializes rendering so only one export job renders at a time.
    private val renderMutex = Mutex()

    suspend fun enqueue(plan: TimelapsePlan): String {
        val jobId = jobIdFactory()
        // The plan is persisted before the job row exists, so any observer that sees a QUEUED job
        // can load its plan by the same id.
        withContext(ioDispatcher) { planStore.write(jobId, plan) }
        drafts.updateExport(
            ExportJobEntity(
                id = jobId,
                draftId = plan.draftId,
                state = ExportState.QUEUED,
                progressPercent = 0,
                outputUri = partialFile(jobId).absolutePath,
                error = null,
                outputPlayableAtEpochMs = null,
                updatedAtEpochMs = nowEpochMs(),
            ),
        )
        return jobId
    }

    fun observe(jobId: String): Flow<ExportJobEntity?> = drafts.observeExport(jobId)

    companion object {
        // Error codes stored on a job row to tell failure causes apart.
        const val ERROR_CANCELLED = "CANCELLED"
        const val ERROR_PLAN_INVALID = "PLAN_INVALID"
        const val ERROR_INTERRUPTED = "INTERRUPTED"
        const val ERROR_OUTPUT_MISSING = "OUTPUT_MISSING"
        const val ERROR_DISCARDING = "DISCARDING"
        // States after which a job does not progress; SUCCEEDED_EDITING counts as finished
        // alongside SUCCEEDED.
        private val TERMINAL_STATES = setOf(
            ExportState.SUCCEEDED,
            ExportState.SUCCEEDED_EDITING,
            ExportState.FAILED,
            ExportState.CANCELLED,
            ExportState.INTERRUPTED,
        )
    }
}
