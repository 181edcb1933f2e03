package com.solvivio.sixtyx.media

import com.solvivio.sixtyx.data.ExportState
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Writes each reported progress value to the export job while it is still running.
private suspend fun writeProgress(
    progress: Channel<Int>,
    mutex: Mutex,
    coordinator: ExportCoordinator,
    jobId: String,
) {
    for (percent in progress) {
        mutex.withLock {
            // Read and update happen under one lock, so concurrent writers cannot interleave.
            val current = coordinator.drafts.observeExport(jobId).first() ?: return@withLock
            // Progress reported after the job leaves RUNNING is dropped, so a late value never
            // overwrites a cancelled, failed or completed record.
            if (current.state != ExportState.RUNNING) return@withLock
            coordinator.drafts.updateExport(
                current.copy(progress = percent.coerceIn(0, 999), updatedAtEpochMs = coordinator.nowEpochMs()),
            )
        }
    }
}
