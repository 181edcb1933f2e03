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

    private val planStore: RenderPlanStore,

    private val ioDispatcher: CoroutineDispatcher

) {

    private val renderMutex = Mutex()



    @Volatile private var activeJobId: String? = null

    /**
     * Interrupts RUNNING jobs other than activeJobId, then picks the most recently updated export
     * that is QUEUED, RUNNING, or SUCCEEDED with a non-empty output file; null if none qualify.
     */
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

        // Exports are re-read after the interrupts so the filter sees their updated states.
        return jobIds
            .mapNotNull { drafts.observeExport(it).first() }
            .filter { export ->
                when (export.state) {
                    // A SUCCEEDED job counts only if its completedPath still names a regular file
                    // longer than zero bytes.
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

    suspend fun run(jobId: String) {

        // Holding renderMutex makes concurrent run calls execute one at a time.
        renderMutex.withLock {

            runExclusively(jobId)

        }

    }

}
