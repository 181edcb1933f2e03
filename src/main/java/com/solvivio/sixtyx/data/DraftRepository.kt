/*
 * Storage contract for the active draft, its sources and its export jobs, plus a discarding marker
 * string. Four operations have defaults that throw UnsupportedOperationException, so an
 * implementation that skips them fails when called, not at compile time.
 */
package com.solvivio.sixtyx.data

import com.solvivio.sixtyx.domain.DraftSnapshot
import com.solvivio.sixtyx.domain.SourceItem
import kotlinx.coroutines.flow.Flow

const val DISCARDING_EXPORT_ERROR = "DISCARDING"

interface DraftRepository {
    fun observeActive(): Flow<DraftSnapshot?>

    suspend fun saveDraft(draft: DraftSnapshot)
    suspend fun replaceSources(draftId: Long, sources: List<SourceItem>)
    suspend fun appendCapturedFrame(
        draftId: Long,
        source: SourceItem,
    ) {
        throw UnsupportedOperationException(
            "Captured-frame append is not implemented",
        )
    }
    suspend fun clearActive()
    fun observeExport(jobId: String): Flow<ExportJobEntity?>
    /**
     * Unlike its neighbours, this falls back to an empty list instead of throwing.
     */
    suspend fun editedExports(draftId: Long): List<ExportJobEntity> = emptyList()

    suspend fun pendingDiscards(): List<ExportJobEntity> {
        throw UnsupportedOperationException("Discard recovery is not implemented")
    }

    suspend fun updateExport(job: ExportJobEntity)

    suspend fun deleteEditedExport(jobId: String) {
        throw UnsupportedOperationException("Edited-export deletion is not implemented")
    }
    suspend fun deleteDiscardingExport(jobId: String) {
        throw UnsupportedOperationException("Discarding-export deletion is not implemented")
    }
}
