/*
 * Room row for a draft: source mode, output settings stored as columns prefixed output_, an
 * optional soundtrack and an update time. The id defaults to 1 when none is given.
 */
package com.solvivio.sixtyx.data

import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.solvivio.sixtyx.domain.OutputSettings
import com.solvivio.sixtyx.domain.SourceMode

@Entity(tableName = "drafts")
data class DraftEntity(
    @PrimaryKey @ColumnInfo("id") val id: Long = 1L,
    @ColumnInfo("mode") val mode: SourceMode,
    @Embedded("output_") val settings: OutputSettings,
    @ColumnInfo("soundtrackUri") val soundtrackUri: String?,
    @ColumnInfo("soundtrackName") val soundtrackName: String?,
    @ColumnInfo("updatedAtEpochMs") val updatedAtEpochMs: Long,
)
