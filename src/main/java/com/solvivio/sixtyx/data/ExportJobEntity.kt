package com.solvivio.sixtyx.data

/**
 * One export attempt for a draft; progress is in permille, so 1000 means complete.
 */
data class ExportJobEntity(
    val id: String,
    val draftId: Long,
    val state: ExportState,
    val progressPermille: Int,
    val temporaryPath: String?,
    val completedPath: String?,
    val errorCode: String?,
    val updatedAtEpochMs: Long,
)
