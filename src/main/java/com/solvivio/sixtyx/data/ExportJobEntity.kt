/*
 * Room entity for one export job in the exports table, keyed by a string id and tied to a draft
 * id.
 */
package com.solvivio.sixtyx.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "exports")
data class ExportJobEntity(
    @PrimaryKey val id: String,
    val draftId: Long,
    val state: ExportState,
    val progressPermille: Int,
    val temporaryPath: String?,
    val completedPath: String?,
    val errorCode: String?,
    val updatedAtEpochMs: Long,
)
