package com.solvivio.sixtyx.media

import android.content.Context
import com.solvivio.sixtyx.data.DraftRepository
import com.solvivio.sixtyx.data.ExportState
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class ExportCoordinator(
    context: Context,
    private val drafts: DraftRepository,
    private val sessions: CaptureSessionRepository? = null,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val nowEpochMs: () -> Long = System::currentTimeMillis
) {
    // Under [mutex]: drops the partial output if the job already ended, fails the job if the
    // output is missing, otherwise moves it into the exports folder and marks the job as succeeded.
    private suspend fun recordSuccess(jobId: String, mutex: Mutex, partial: File, completed: File) {
        mutex.withLock {
            // A missing job record means there is nothing to update, so the partial file is left
            // untouched.
            val current = drafts.observeExport(jobId).first() ?: return
            // A job that already ended, for example cancelled while encoding ran, must not be
            // revived; its leftover output is discarded instead.
            if (current.state in TERMINAL_STATES) {
                withContext(ioDispatcher) { partial.delete() }
                return
            }
            // An empty file counts as missing, so a zero-length encode ends as FAILED rather than
            // SUCCEEDED.
            if (!partial.isFile || partial.length() <= 0L) {
                recordTerminal(current, ExportState.FAILED, "OUTPUT_MISSING", partial)
                return
            }
            check(exportsDirectory.isDirectory || exportsDirectory.mkdirs()) {
                "Could not create ${exportsDirectory.absolutePath}"
            }
            // The rename result is not checked, so the job is marked succeeded even if the move
            // fails.
            withContext(ioDispatcher) { partial.renameTo(completed) }
            // Progress 1000 marks completion, so the scale runs from 0 to 1000.
            drafts.updateExport(
                current.copy(
                    state = ExportState.SUCCEEDED,
                    progress = 1000,
                    job = null,
                    outputPath = completed.absolutePath,
                    errorCode = null,
                    updatedAt = nowEpochMs()
                )
            )
        }
    }
}
