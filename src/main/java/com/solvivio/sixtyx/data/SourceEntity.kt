/*
 * Defines one row of the sources table: a media item placed at a numbered position within one
 * draft.
 */
package com.solvivio.sixtyx.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey
import com.solvivio.sixtyx.domain.SourceKind

/**
 * Deleting a draft also deletes its sources, and the unique draftId-position index rejects two
 * sources that share one position in the same draft.
 */
@Entity(
    tableName = "sources",
    foreignKeys = [
        ForeignKey(
            entity = DraftEntity::class,
            parentColumns = ["id"],
            childColumns = ["draftId"],
            onDelete = ForeignKey.CASCADE,
        ),
    ],
    indices = [
        Index(value = ["draftId"]),
        Index(value = ["draftId", "position"], unique = true),
    ],
)
data class SourceEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val draftId: Long,
    val position: Int,
    val uri: String,
    val kind: SourceKind,
    val displayName: String,
    val durationMs: Long?,
    val width: Int?,
    val height: Int?,
    val rotationDegrees: Int?,
)
