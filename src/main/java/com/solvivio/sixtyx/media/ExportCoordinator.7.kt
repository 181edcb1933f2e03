package com.solvivio.sixtyx.media

import com.solvivio.sixtyx.capture.CapturedFrameCleaner
import com.solvivio.sixtyx.data.DraftRepository
import com.solvivio.sixtyx.data.ExportState
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.exists
import kotlinx.coroutines.flow.first

class ExportCoordinator internal constructor(
    private val drafts: DraftRepository,
    private val releaseUriRead: (String) -> Result<Unit>,
) {
    private val jobControls = ConcurrentHashMap<String, JobControl>()

    private suspend fun resumeMarkedDiscard(jobId: String, capturedFrames: CapturedFrameCleaner) {
        val job = drafts.observeExport(jobId).first()
            ?: throw IllegalArgumentException("Discard marker is missing")
        require(job.state == ExportState.CANCELLED && job.errorCode == "DISCARDING") {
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
        drafts.editedExports(job.draftId).forEach { editedJob ->
            discardFiles(editedJob.id)
            drafts.deleteEditedExport(editedJob.id)
        }
        discardFiles(job.id)
        // Re-reads the active draft rather than reusing the earlier one, since it may have changed
        // while files were being removed.
        if (drafts.observeActive().first()?.id == job.draftId) drafts.clearActive()
        // The discard marker goes last, so a failure partway leaves it in place for the resume to
        // run again.
        drafts.deleteDiscardingExport(job.id)
    }

    private fun File.deleteExactFile() {
        val exactPath = toPath()
        // NOFOLLOW_LINKS makes a symlink count as present, so the link itself is deleted and its
        // target is left alone.
        if (exactPath.exists(LinkOption.NOFOLLOW_LINKS)) Files.delete(exactPath)
    }

    /**
     * Creates the control on first use and bumps its user count inside compute, so a concurrent
     * release can't remove the entry between lookup and increment.
     */
    private fun jobControl(jobId: String): JobControl = checkNotNull(jobControls.compute(jobId) { _, current ->
        (current ?: JobControl()).also { it.users += 1 }
    })

    // Drops the control from the map once its last user has released it.
    private fun releaseJobControl(jobId: String, control: JobControl) {
        // Runs atomically per key: returning null from the lambda removes the entry, so the count
        // drop and the removal can't interleave with a concurrent acquire.
        jobControls.computeIfPresent(jobId) { _, current ->
            check(current === control)
            current.users -= 1
            current.takeIf { it.users > 0 }
        }
    }
}
