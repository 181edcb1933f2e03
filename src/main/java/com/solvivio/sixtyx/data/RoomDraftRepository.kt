/*
 * Stores and reads the single active draft through the DAO, converting between Room entities and
 * domain snapshots. Every write is first checked against the fixed active draft id, and full
 * source lists are also checked against MediaLimits.MAX_SOURCES. Sources are written with their
 * list index as position, and read back sorted by that position. Export job rows pass through
 * unchanged, and discard markers are matched by DISCARDING_EXPORT_ERROR.
 */
package com.solvivio.sixtyx.data

import com.solvivio.sixtyx.domain.DraftSnapshot
import com.solvivio.sixtyx.domain.MediaLimits
import com.solvivio.sixtyx.domain.SourceItem
import com.solvivio.sixtyx.domain.SourceKind
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class RoomDraftRepository(
  private val draftDao: DraftDao,
) : DraftRepository {
  override fun observeActive(): Flow<DraftSnapshot?> =
    draftDao.observeDraft(ACTIVE_DRAFT_ID).map { it?.toDomain() }

  override suspend fun saveDraft(draft: DraftSnapshot) {
    requireActiveDraftId(draft.id)
    require(draft.sources.size <= MediaLimits.MAX_SOURCES) { "Too many sources" }
    // Position comes from list index, so sources [a, b, c] are stored at positions 0, 1 and 2.
    draftDao.saveDraft(draft.toEntity(), draft.sources.mapIndexed { index, source -> source.toEntity(draft.id, index) })
  }

  override suspend fun replaceSources(draftId: Long, sources: List<SourceItem>) {
    requireActiveDraftId(draftId)
    require(sources.size <= MediaLimits.MAX_SOURCES) { "Too many sources" }
    draftDao.replaceSources(draftId, sources.mapIndexed { index, source -> source.toEntity(draftId, index) })
  }

  override suspend fun appendCapturedFrame(draftId: Long, source: SourceItem) {
    requireActiveDraftId(draftId)
    // The frame is passed with position 0; what position it ends up stored at is left to
    // draftDao.appendSource.
    require(source.kind == SourceKind.CAPTURED_FRAME) { "Only captured frames may use the atomic append path" }
    draftDao.appendSource(draftId, source.toEntity(draftId, position = 0))
  }

  override fun observeExport(jobId: String): Flow<ExportJobEntity?> = draftDao.observeExport(jobId)

  override suspend fun updateExport(job: ExportJobEntity) = draftDao.upsertExport(job)

  override suspend fun editedExports(draftId: Long): List<ExportJobEntity> =
    draftDao.editedExports(draftId)

  override suspend fun deleteEditedExport(jobId: String) {
    // This throws IllegalStateException unless exactly one row was deleted, so an unknown jobId
    // fails.
    check(draftDao.deleteEditedExport(jobId) == 1) { "Edited export is missing" }
  }

  override suspend fun pendingDiscards(): List<ExportJobEntity> =
    draftDao.pendingDiscards(DISCARDING_EXPORT_ERROR)

  override suspend fun deleteDiscardingExport(jobId: String) {
    // Only a row carrying the discarding marker counts, so a job under any other error value fails
    // this check.
    check(draftDao.deleteDiscardingExport(jobId, DISCARDING_EXPORT_ERROR) == 1) {
      "Discarding export marker is missing"
    }
  }

  override suspend fun clearActive() = draftDao.clearActive(ACTIVE_DRAFT_ID)

  private fun requireActiveDraftId(draftId: Long) {
    // This throws IllegalArgumentException for any id other than 1.
    require(draftId == ACTIVE_DRAFT_ID) { "60x supports only the singleton active draft" }
  }

  private fun DraftSnapshot.toEntity(): DraftEntity = DraftEntity(
    id = id,
    mode = mode,
    settings = settings,
    soundtrackUri = soundtrackUri,
    soundtrackName = soundtrackName,
    updatedAtEpochMs = System.currentTimeMillis(),
  )

  private fun SourceItem.toEntity(draftId: Long, position: Int): SourceEntity = SourceEntity(
    id = id,
    draftId = draftId,
    position = position,
    uri = uri,
    kind = kind,
    displayName = displayName,
    durationMs = durationMs,
    width = width,
    height = height,
    rotationDegrees = rotationDegrees,
  )

  private fun DraftWithSources.toDomain(): DraftSnapshot = DraftSnapshot(
    id = draft.id,
    mode = draft.mode,
    settings = draft.settings,
    sources = sources.sortedBy { it.position }.map {
      SourceItem(
        id = it.id,
        order = it.position,
        uri = it.uri,
        kind = it.kind,
        displayName = it.displayName,
        durationMs = it.durationMs,
        width = it.width,
        height = it.height,
        rotationDegrees = it.rotationDegrees,
      )
    },
    soundtrackUri = draft.soundtrackUri,
    soundtrackName = draft.soundtrackName,
  )

  private companion object {
    const val ACTIVE_DRAFT_ID = 1L
  }
}
