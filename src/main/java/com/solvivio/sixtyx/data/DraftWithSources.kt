/*
 * Room relation result that pairs a draft row with every source row whose draftId equals its id.
 */
package com.solvivio.sixtyx.data

import androidx.room.Embedded
import androidx.room.Relation

data class DraftWithSources(
    @Embedded val draft: DraftEntity,
    @Relation(
        parentColumn = "id",
        entityColumn = "draftId",
        entity = SourceEntity::class,
    )
    val sources: List<SourceEntity>,
)
