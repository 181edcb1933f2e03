/*
 * Room access to drafts, their ordered source rows and export-job rows. saveDraft upserts the
 * draft and then replaces its whole source list in one transaction. appendSource checks ownership
 * and the source cap, then inserts at the next free position. Each export deletion puts its
 * eligibility rules in the SQL and returns the count of rows removed.
 */
package com.solvivio.sixtyx.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.solvivio.sixtyx.domain.MediaLimits
import kotlinx.coroutines.flow.Flow

@Dao
abstract class DraftDao {
    @Transaction
    @Query("SELECT * FROM drafts WHERE id = :draftId")
    abstract fun observeDraft(draftId: Long): Flow<DraftWithSources?>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    protected abstract suspend fun upsertDraft(draft: DraftEntity)

    @Query("DELETE FROM drafts WHERE id = :draftId")
    protected abstract suspend fun deleteDraft(draftId: Long)

    @Query("DELETE FROM sources WHERE draftId = :draftId")
    protected abstract suspend fun deleteSources(draftId: Long)

    @Insert()
    protected abstract suspend fun insertSources(sources: List<SourceEntity>)

    @Insert()
    protected abstract suspend fun insertSource(source: SourceEntity): Long

    @Transaction
    open suspend fun saveDraft(draft: DraftEntity, sources: List<SourceEntity>) {
        upsertDraft(draft)
        replaceSources(draft.id, sources)
    }

    /**
     * Deletes by draftId, then inserts the list as given, so an empty list leaves the draft with
     * no sources.
     */
    open suspend fun replaceSources(draftId: Long, sources: List<SourceEntity>) {
        deleteSources(draftId)
        insertSources(sources)
    }

    /**
     * One past the highest position, or 0 when there are none: positions 0, 1 and 4 give 5.
     */
    @Query("SELECT COALESCE(MAX(position), -1) + 1 FROM sources WHERE draftId = :draftId")
    protected abstract suspend fun nextSourcePosition(draftId: Long): Int

    @Query("SELECT COUNT(*) FROM sources WHERE draftId = :draftId")
    protected abstract suspend fun sourceCount(draftId: Long): Int

    /**
     * The count, the position lookup and the insert run in one transaction, so they all see the
     * same rows.
     */
    @Transaction
    open suspend fun appendSource(draftId: Long, source: SourceEntity) {
        require(source.draftId == draftId) { "Source belongs to a different draft" }
        // A draft holds fewer than 10000 sources.
        require(sourceCount(draftId) < MediaLimits.MAX_SOURCES) { "Too many captured frames" }
        // The id is reset to 0, and the incoming position is replaced by the computed one.
        insertSource(
            source.copy(
                id = 0,
                position = nextSourcePosition(draftId),
            ),
        )
    }

    @Transaction
    open suspend fun clearActive(draftId: Long) {
        deleteDraft(draftId)
    }

    @Query("SELECT * FROM exports WHERE jobId = :jobId")
    abstract fun observeExport(jobId: String): Flow<ExportJobEntity?>

    @Query("SELECT * FROM exports WHERE draftId = :draftId AND frameVersion IS NOT NULL ORDER BY createdAtEpochMs DESC")
    abstract suspend fun editedExports(draftId: Long): List<ExportJobEntity>

    @Query("SELECT * FROM exports WHERE error = :discardingError AND outputUri IS NOT NULL")
    abstract suspend fun pendingDiscards(discardingError: String): List<ExportJobEntity>

    @Query(
        "DELETE FROM exports WHERE jobId = :jobId AND error IS NULL " +
            "AND frameVersion IS NOT NULL AND movieVersion IS NOT NULL " +
            "AND (" +
            "(outputUri IS NULL AND status IN " +
            "('CANCELLED','FAILED','RECOVERY_FAILED')) OR " +
            "(outputUri IS NOT NULL AND status = 'COMPLETE' AND shared = 0 AND saved = 0)" +
            ")",
    )
    /**
     * Removes an error-free job with both versions set only if it failed or was cancelled without
     * output, or it completed and was neither shared nor saved; 0 means the job did not qualify.
     */
    abstract suspend fun deleteEditedExport(jobId: String): Int

    @Query(
        "DELETE FROM exports WHERE jobId = :jobId AND error = :discardingError " +
            "AND outputUri IS NOT NULL " +
            "AND status IN ('ACTIVE','PAUSED','CANCELLING','FAILED','RECOVERY_FAILED')",
    )
    /**
     * Removes the job only while its error equals the given marker, it has an output URI and its
     * status is one of those listed.
     */
    abstract suspend fun deleteDiscardingExport(
        jobId: String,
        discardingError: String,
    ): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun upsertExport(job: ExportJobEntity)
}
