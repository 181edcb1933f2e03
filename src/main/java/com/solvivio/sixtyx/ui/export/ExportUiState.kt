/*
 * Models what the export screen shows: Loading until a job exists, then one snapshot of that job's
 * state, progress and outcome.
 */
package com.solvivio.sixtyx.ui.export

import com.solvivio.sixtyx.data.ExportState

sealed interface ExportUiState {
    data object Loading : ExportUiState

    data class Job(
        val state: ExportState,
        val progress: Float,
        val estimatedBytes: Long,
        val completedPath: String?,
        val errorCode: String?
    ) : ExportUiState
}
