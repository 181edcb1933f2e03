/*
 * Stores and reads video drafts, their ordered media sources and export jobs in a Room database,
 * mapping each entity to SQL rows column by column. Writes go through statement adapters built
 * once in init: sources use plain inserts, while drafts and export jobs use upserts that insert
 * first and update on a key conflict. The public multi-step operations run the base DraftDao's
 * implementation inside one database transaction, so whatever they write commits or rolls back as
 * one unit. Reads either run once on a read-only connection or return Flows that re-run their
 * query whenever a watched table changes. observeDraft also loads each draft's sources through a
 * second, batched IN query.
 */
package com.solvivio.sixtyx.data

import androidx.collection.LongSparseArray
import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndex
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.room.util.recursiveFetchLongSparseArray
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.solvivio.sixtyx.domain.FramingMode
import com.solvivio.sixtyx.domain.OutputAspect
import com.solvivio.sixtyx.domain.OutputSettings
import com.solvivio.sixtyx.domain.SourceKind
import com.solvivio.sixtyx.domain.SourceMode

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

/**
 * Concrete DAO bound to one RoomDatabase; each method gets its connection from __db through Room's
 * perform and flow helpers. Mode, kind, aspect, framing and export state values are stored as text
 * by one shared SixtyXTypeConverters instance.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class DraftDao_Impl(
  __db: RoomDatabase,
) : DraftDao() {
  /**
   * Database every method runs against; each statement is prepared on the connection lent to one
   * call block and closed before that block returns.
   */
  private val __db: RoomDatabase

  /**
   * Source insert adapter using INSERT OR REPLACE, used by insertSources for batch writes.
   */
  private val __insertAdapterOfSourceEntity: EntityInsertAdapter<SourceEntity>

  /**
   * Source insert adapter using INSERT OR ABORT, used by insertSource, where a conflicting row
   * makes the statement fail instead of overwriting.
   */
  private val __insertAbortAdapterOfSourceEntity: EntityInsertAdapter<SourceEntity>

  /**
   * Draft upsert adapter: the INSERT half is tried first and, on a primary-key conflict, the
   * UPDATE half rewrites the existing row.
   */
  private val __upsertAdapterOfDraftEntity: EntityUpsertAdapter<DraftEntity>

  /**
   * Export job upsert adapter, with the same insert-then-update behaviour keyed by the job's text
   * id.
   */
  private val __upsertAdapterOfExportJobEntity: EntityUpsertAdapter<ExportJobEntity>

  /**
   * Single converter instance used by every bind and every read in this class, so each to-string
   * method and its from-string partner must stay exact inverses.
   */
  private val __sixtyXTypeConverters: SixtyXTypeConverters = SixtyXTypeConverters()
  init {
    this.__db = __db
    this.__insertAdapterOfSourceEntity = object : EntityInsertAdapter<SourceEntity>() {
      // nullif(?, 0) turns a bound id of 0 into NULL, so an entity with id 0 is inserted without
      // an explicit key while any other id is written as given. Under OR REPLACE, an existing row
      // with that id or another unique value is deleted and the new row inserted.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `sources` (`id`,`draftId`,`position`,`uri`,`kind`,`displayName`,`durationMs`,`width`,`height`,`rotationDegrees`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)"

      // Binds all ten columns in the order of the column list; nullable duration and dimension
      // fields become SQL NULL rather than a default, and Int fields are widened with toLong for
      // bindLong.
      protected override fun bind(statement: SQLiteStatement, entity: SourceEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.draftId)
        statement.bindLong(3, entity.position.toLong())
        statement.bindText(4, entity.uri)
        // kind is stored as the converter's text form and read back with stringToSourceKind in the
        // relation fetch, so the two methods must round-trip.
        val _tmp: String = __sixtyXTypeConverters.sourceKindToString(entity.kind)
        statement.bindText(5, _tmp)
        statement.bindText(6, entity.displayName)
        val _tmpDurationMs: Long? = entity.durationMs
        if (_tmpDurationMs == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpDurationMs)
        }
        val _tmpWidth: Int? = entity.width
        if (_tmpWidth == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpWidth.toLong())
        }
        val _tmpHeight: Int? = entity.height
        if (_tmpHeight == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpHeight.toLong())
        }
        val _tmpRotationDegrees: Int? = entity.rotationDegrees
        if (_tmpRotationDegrees == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpRotationDegrees.toLong())
        }
      }
    }
    // Same column list and nullif rule as the REPLACE adapter, but a row that conflicts makes the
    // insert throw and leaves the table unchanged, so insertSource never overwrites an existing
    // source.
    this.__insertAbortAdapterOfSourceEntity = object : EntityInsertAdapter<SourceEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `sources` (`id`,`draftId`,`position`,`uri`,`kind`,`displayName`,`durationMs`,`width`,`height`,`rotationDegrees`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)"

      // Binding order and null handling match the REPLACE adapter's bind; a column change must be
      // made in both.
      protected override fun bind(statement: SQLiteStatement, entity: SourceEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.draftId)
        statement.bindLong(3, entity.position.toLong())
        statement.bindText(4, entity.uri)
        val _tmp: String = __sixtyXTypeConverters.sourceKindToString(entity.kind)
        statement.bindText(5, _tmp)
        statement.bindText(6, entity.displayName)
        val _tmpDurationMs: Long? = entity.durationMs
        if (_tmpDurationMs == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpDurationMs)
        }
        val _tmpWidth: Int? = entity.width
        if (_tmpWidth == null) {
          statement.bindNull(8)
        } else {
          statement.bindLong(8, _tmpWidth.toLong())
        }
        val _tmpHeight: Int? = entity.height
        if (_tmpHeight == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpHeight.toLong())
        }
        val _tmpRotationDegrees: Int? = entity.rotationDegrees
        if (_tmpRotationDegrees == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpRotationDegrees.toLong())
        }
      }
    }
    // The draft insert binds id directly with no nullif, so the draft's own id decides whether the
    // insert conflicts and falls back to the update below.
    this.__upsertAdapterOfDraftEntity = EntityUpsertAdapter<DraftEntity>(object :
        EntityInsertAdapter<DraftEntity>() {
      protected override fun createQuery(): String =
          "INSERT INTO `drafts` (`id`,`mode`,`soundtrackUri`,`soundtrackName`,`updatedAtEpochMs`,`output_aspect`,`output_width`,`output_height`,`output_fps`,`output_videoBitrate`,`output_keyFrameIntervalSeconds`,`output_outputDurationMs`,`output_captureDurationMs`,`output_framing`,`output_audioBitrate`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // OutputSettings is flattened into the output_ columns; keyFrameIntervalSeconds is bound as
      // a double and read back with toFloat, which round-trips a Float exactly, e.g. 1.5 stays
      // 1.5.
      protected override fun bind(statement: SQLiteStatement, entity: DraftEntity) {
        statement.bindLong(1, entity.id)
        val _tmp: String = __sixtyXTypeConverters.sourceModeToString(entity.mode)
        statement.bindText(2, _tmp)
        val _tmpSoundtrackUri: String? = entity.soundtrackUri
        if (_tmpSoundtrackUri == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpSoundtrackUri)
        }
        val _tmpSoundtrackName: String? = entity.soundtrackName
        if (_tmpSoundtrackName == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpSoundtrackName)
        }
        statement.bindLong(5, entity.updatedAtEpochMs)
        val _tmpSettings: OutputSettings = entity.settings
        val _tmp_1: String = __sixtyXTypeConverters.outputAspectToString(_tmpSettings.aspect)
        statement.bindText(6, _tmp_1)
        statement.bindLong(7, _tmpSettings.width.toLong())
        statement.bindLong(8, _tmpSettings.height.toLong())
        statement.bindLong(9, _tmpSettings.fps.toLong())
        statement.bindLong(10, _tmpSettings.videoBitrate.toLong())
        statement.bindDouble(11, _tmpSettings.keyFrameIntervalSeconds.toDouble())
        statement.bindLong(12, _tmpSettings.outputDurationMs)
        statement.bindLong(13, _tmpSettings.captureDurationMs)
        val _tmp_2: String = __sixtyXTypeConverters.framingModeToString(_tmpSettings.framing)
        statement.bindText(14, _tmp_2)
        statement.bindLong(15, _tmpSettings.audioBitrate.toLong())
      }
    }, object : EntityDeleteOrUpdateAdapter<DraftEntity>() {
      // The update rewrites every column, including id, and matches on id; bind puts the same id
      // in the SET list and the WHERE clause, so the key never changes, e.g. draft 7 runs SET id =
      // 7 ... WHERE id = 7.
      protected override fun createQuery(): String =
          "UPDATE `drafts` SET `id` = ?,`mode` = ?,`soundtrackUri` = ?,`soundtrackName` = ?,`updatedAtEpochMs` = ?,`output_aspect` = ?,`output_width` = ?,`output_height` = ?,`output_fps` = ?,`output_videoBitrate` = ?,`output_keyFrameIntervalSeconds` = ?,`output_outputDurationMs` = ?,`output_captureDurationMs` = ?,`output_framing` = ?,`output_audioBitrate` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: DraftEntity) {
        statement.bindLong(1, entity.id)
        val _tmp: String = __sixtyXTypeConverters.sourceModeToString(entity.mode)
        statement.bindText(2, _tmp)
        val _tmpSoundtrackUri: String? = entity.soundtrackUri
        if (_tmpSoundtrackUri == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpSoundtrackUri)
        }
        val _tmpSoundtrackName: String? = entity.soundtrackName
        if (_tmpSoundtrackName == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpSoundtrackName)
        }
        statement.bindLong(5, entity.updatedAtEpochMs)
        val _tmpSettings: OutputSettings = entity.settings
        val _tmp_1: String = __sixtyXTypeConverters.outputAspectToString(_tmpSettings.aspect)
        statement.bindText(6, _tmp_1)
        statement.bindLong(7, _tmpSettings.width.toLong())
        statement.bindLong(8, _tmpSettings.height.toLong())
        statement.bindLong(9, _tmpSettings.fps.toLong())
        statement.bindLong(10, _tmpSettings.videoBitrate.toLong())
        statement.bindDouble(11, _tmpSettings.keyFrameIntervalSeconds.toDouble())
        statement.bindLong(12, _tmpSettings.outputDurationMs)
        statement.bindLong(13, _tmpSettings.captureDurationMs)
        val _tmp_2: String = __sixtyXTypeConverters.framingModeToString(_tmpSettings.framing)
        statement.bindText(14, _tmp_2)
        statement.bindLong(15, _tmpSettings.audioBitrate.toLong())
        // Parameter 16 is the WHERE id and must come after the fifteen SET values to line up with
        // the last placeholder.
        statement.bindLong(16, entity.id)
      }
    })
    // Export upsert keyed by the text id, so saving a job again with the same id updates its
    // state, progress, paths and error in place instead of adding a row.
    this.__upsertAdapterOfExportJobEntity = EntityUpsertAdapter<ExportJobEntity>(object :
        EntityInsertAdapter<ExportJobEntity>() {
      protected override fun createQuery(): String =
          "INSERT INTO `exports` (`id`,`draftId`,`state`,`progressPermille`,`temporaryPath`,`completedPath`,`errorCode`,`updatedAtEpochMs`) VALUES (?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ExportJobEntity) {
        statement.bindText(1, entity.id)
        statement.bindLong(2, entity.draftId)
        val _tmp: String = __sixtyXTypeConverters.exportStateToString(entity.state)
        statement.bindText(3, _tmp)
        statement.bindLong(4, entity.progressPermille.toLong())
        val _tmpTemporaryPath: String? = entity.temporaryPath
        if (_tmpTemporaryPath == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpTemporaryPath)
        }
        val _tmpCompletedPath: String? = entity.completedPath
        if (_tmpCompletedPath == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpCompletedPath)
        }
        // temporaryPath, completedPath and errorCode are each bound as NULL when absent; the
        // queries that compare errorCode with = never match a NULL column.
        val _tmpErrorCode: String? = entity.errorCode
        if (_tmpErrorCode == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpErrorCode)
        }
        statement.bindLong(8, entity.updatedAtEpochMs)
      }
    }, object : EntityDeleteOrUpdateAdapter<ExportJobEntity>() {
      protected override fun createQuery(): String =
          "UPDATE `exports` SET `id` = ?,`draftId` = ?,`state` = ?,`progressPermille` = ?,`temporaryPath` = ?,`completedPath` = ?,`errorCode` = ?,`updatedAtEpochMs` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ExportJobEntity) {
        statement.bindText(1, entity.id)
        statement.bindLong(2, entity.draftId)
        val _tmp: String = __sixtyXTypeConverters.exportStateToString(entity.state)
        statement.bindText(3, _tmp)
        statement.bindLong(4, entity.progressPermille.toLong())
        val _tmpTemporaryPath: String? = entity.temporaryPath
        if (_tmpTemporaryPath == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpTemporaryPath)
        }
        val _tmpCompletedPath: String? = entity.completedPath
        if (_tmpCompletedPath == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpCompletedPath)
        }
        val _tmpErrorCode: String? = entity.errorCode
        if (_tmpErrorCode == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpErrorCode)
        }
        statement.bindLong(8, entity.updatedAtEpochMs)
        // Position 9 is the WHERE id, the same value set at position 1.
        statement.bindText(9, entity.id)
      }
    })
  }

  /**
   * Runs as a write inside a transaction (flags false, true), so the list is inserted all or
   * nothing; an empty list writes no rows.
   */
  protected override suspend fun insertSources(sources: List<SourceEntity>) {
    return performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfSourceEntity.insert(_connection, sources)
    }
  }

  /**
   * Returns the rowid of the new row from insertAndReturnId; because of OR ABORT, a conflicting
   * source throws instead of returning an id.
   */
  protected override suspend fun insertSource(source: SourceEntity): Long = performSuspending(__db,
      false, true) { _connection ->
    val _result: Long = __insertAbortAdapterOfSourceEntity.insertAndReturnId(_connection, source)
    _result
  }

  /**
   * Runs the base class's saveDraft inside one transaction, so every write it makes commits
   * together or, if it throws, none does, and its reads see its own earlier writes.
   */
  public override suspend fun saveDraft(draft: DraftEntity, sources: List<SourceEntity>): Unit =
      performInTransactionSuspending(__db) {
    super@DraftDao_Impl.saveDraft(draft,sources)
  }

  /**
   * Same transactional wrapping for the base replaceSources, so readers on other connections see
   * either the old sources or the new ones, never a half-replaced list.
   */
  public override suspend fun replaceSources(draftId: Long, sources: List<SourceEntity>): Unit =
      performInTransactionSuspending(__db) {
    super@DraftDao_Impl.replaceSources(draftId,sources)
  }

  /**
   * Wraps the base appendSource in a transaction, so any read of existing sources it makes and the
   * write that follows run with no other write committed between them.
   */
  public override suspend fun appendSource(draftId: Long, source: SourceEntity): Unit =
      performInTransactionSuspending(__db) {
    super@DraftDao_Impl.appendSource(draftId,source)
  }

  /**
   * Wraps the base clearActive in a transaction; an exception inside rolls back every change it
   * made.
   */
  public override suspend fun clearActive(draftId: Long): Unit = performInTransactionSuspending(__db)
      {
    super@DraftDao_Impl.clearActive(draftId)
  }

  /**
   * Inserts the draft or, when its id already exists, updates that row; runs as a write inside a
   * transaction.
   */
  protected override suspend fun upsertDraft(draft: DraftEntity) {
    return performSuspending(__db, false, true) { _connection ->
      __upsertAdapterOfDraftEntity.upsert(_connection, draft)
    }
  }

  /**
   * Export jobs are upserted, so repeated progress saves for one job id rewrite the same row.
   */
  public override suspend fun upsertExport(job: ExportJobEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __upsertAdapterOfExportJobEntity.upsert(_connection, job)
  }

  /**
   * Emits the draft with its sources, or null when no draft has this id, and emits again whenever
   * the drafts or sources table changes, so adding a source re-emits its draft.
   */
  public override fun observeDraft(draftId: Long): Flow<DraftWithSources?> {
    val _sql: String = "SELECT * FROM drafts WHERE id = ?"
    // inTransaction true keeps the draft query and the separate sources query on one consistent
    // snapshot; both tables are watched because the result depends on both.
    return createFlow(__db, true, arrayOf("sources", "drafts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, draftId)
        // Columns are located by name because SELECT * order follows the table definition; a
        // missing column throws here instead of reading a wrong value.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfMode: Int = getColumnIndexOrThrow(_stmt, "mode")
        val _columnIndexOfSoundtrackUri: Int = getColumnIndexOrThrow(_stmt, "soundtrackUri")
        val _columnIndexOfSoundtrackName: Int = getColumnIndexOrThrow(_stmt, "soundtrackName")
        val _columnIndexOfUpdatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtEpochMs")
        val _columnIndexOfAspect: Int = getColumnIndexOrThrow(_stmt, "output_aspect")
        val _columnIndexOfWidth: Int = getColumnIndexOrThrow(_stmt, "output_width")
        val _columnIndexOfHeight: Int = getColumnIndexOrThrow(_stmt, "output_height")
        val _columnIndexOfFps: Int = getColumnIndexOrThrow(_stmt, "output_fps")
        val _columnIndexOfVideoBitrate: Int = getColumnIndexOrThrow(_stmt, "output_videoBitrate")
        val _columnIndexOfKeyFrameIntervalSeconds: Int = getColumnIndexOrThrow(_stmt,
            "output_keyFrameIntervalSeconds")
        val _columnIndexOfOutputDurationMs: Int = getColumnIndexOrThrow(_stmt,
            "output_outputDurationMs")
        val _columnIndexOfCaptureDurationMs: Int = getColumnIndexOrThrow(_stmt,
            "output_captureDurationMs")
        val _columnIndexOfFraming: Int = getColumnIndexOrThrow(_stmt, "output_framing")
        val _columnIndexOfAudioBitrate: Int = getColumnIndexOrThrow(_stmt, "output_audioBitrate")
        // Keys are draft ids, values start as empty lists, and the relation fetch appends sources
        // into them.
        val _collectionSources: LongSparseArray<MutableList<SourceEntity>> =
            LongSparseArray<MutableList<SourceEntity>>()
        // First pass collects every returned draft id before any row is decoded, so all related
        // sources can be loaded in one IN query.
        while (_stmt.step()) {
          val _tmpKey: Long = _stmt.getLong(_columnIndexOfId)
          if (!_collectionSources.containsKey(_tmpKey)) {
            _collectionSources.put(_tmpKey, mutableListOf())
          }
        }
        // reset rewinds the statement so the second pass can step over the same rows; the bound
        // draftId stays bound.
        _stmt.reset()
        // Loads the sources of every collected id into the lists in _collectionSources; with no
        // matching draft the map is empty and no second query runs.
        __fetchRelationshipsourcesAscomSolvivioSixtyxDataSourceEntity(_connection,
            _collectionSources)
        // Second pass decodes only the first row and pairs it with its source list; no row gives
        // null.
        val _result: DraftWithSources? = if (_stmt.step()) {
          val _tmpDraft: DraftEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpMode: SourceMode
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfMode)
          _tmpMode = __sixtyXTypeConverters.stringToSourceMode(_tmp)
          val _tmpSoundtrackUri: String?
          if (_stmt.isNull(_columnIndexOfSoundtrackUri)) {
            _tmpSoundtrackUri = null
          } else {
            _tmpSoundtrackUri = _stmt.getText(_columnIndexOfSoundtrackUri)
          }
          val _tmpSoundtrackName: String?
          if (_stmt.isNull(_columnIndexOfSoundtrackName)) {
            _tmpSoundtrackName = null
          } else {
            _tmpSoundtrackName = _stmt.getText(_columnIndexOfSoundtrackName)
          }
          val _tmpUpdatedAtEpochMs: Long
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs)
          val _tmpSettings: OutputSettings
          val _tmpAspect: OutputAspect
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfAspect)
          _tmpAspect = __sixtyXTypeConverters.stringToOutputAspect(_tmp_1)
          val _tmpWidth: Int
          // Integer columns are read as Long and narrowed with toInt; a stored value outside Int
          // range keeps only its low 32 bits.
          _tmpWidth = _stmt.getLong(_columnIndexOfWidth).toInt()
          val _tmpHeight: Int
          _tmpHeight = _stmt.getLong(_columnIndexOfHeight).toInt()
          val _tmpFps: Int
          _tmpFps = _stmt.getLong(_columnIndexOfFps).toInt()
          val _tmpVideoBitrate: Int
          _tmpVideoBitrate = _stmt.getLong(_columnIndexOfVideoBitrate).toInt()
          val _tmpKeyFrameIntervalSeconds: Float
          _tmpKeyFrameIntervalSeconds = _stmt.getDouble(_columnIndexOfKeyFrameIntervalSeconds).toFloat()
          val _tmpOutputDurationMs: Long
          _tmpOutputDurationMs = _stmt.getLong(_columnIndexOfOutputDurationMs)
          val _tmpCaptureDurationMs: Long
          _tmpCaptureDurationMs = _stmt.getLong(_columnIndexOfCaptureDurationMs)
          val _tmpFraming: FramingMode
          val _tmp_2: String
          _tmp_2 = _stmt.getText(_columnIndexOfFraming)
          _tmpFraming = __sixtyXTypeConverters.stringToFramingMode(_tmp_2)
          val _tmpAudioBitrate: Int
          _tmpAudioBitrate = _stmt.getLong(_columnIndexOfAudioBitrate).toInt()
          // Settings are rebuilt from the output_ columns by position, so the argument order must
          // match the OutputSettings constructor.
          _tmpSettings =
              OutputSettings(_tmpAspect,_tmpWidth,_tmpHeight,_tmpFps,_tmpVideoBitrate,_tmpKeyFrameIntervalSeconds,_tmpOutputDurationMs,_tmpCaptureDurationMs,_tmpFraming,_tmpAudioBitrate)
          _tmpDraft =
              DraftEntity(_tmpId,_tmpMode,_tmpSettings,_tmpSoundtrackUri,_tmpSoundtrackName,_tmpUpdatedAtEpochMs)
          val _tmpSourcesCollection: MutableList<SourceEntity>
          val _tmpKey_1: Long
          _tmpKey_1 = _stmt.getLong(_columnIndexOfId)
          // The key was added in the first pass from this same row, so the lookup finds a list,
          // empty when the draft has no sources; the error fires only if the two passes disagree.
          _tmpSourcesCollection = _collectionSources.get(_tmpKey_1) ?:
              error("Required value was null.")
          DraftWithSources(_tmpDraft,_tmpSourcesCollection)
        } else {
          null
        }
        _result
      } finally {
        // Closing in finally releases the statement even when decoding or a converter throws.
        _stmt.close()
      }
    }
  }

  /**
   * Emits the job with this id, or null when absent, and re-runs on every change to the exports
   * table; it reads a single table, so no transaction is used.
   */
  public override fun observeExport(jobId: String): Flow<ExportJobEntity?> {
    val _sql: String = "SELECT * FROM exports WHERE id = ?"
    return createFlow(__db, false, arrayOf("exports")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, jobId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDraftId: Int = getColumnIndexOrThrow(_stmt, "draftId")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfProgressPermille: Int = getColumnIndexOrThrow(_stmt, "progressPermille")
        val _columnIndexOfTemporaryPath: Int = getColumnIndexOrThrow(_stmt, "temporaryPath")
        val _columnIndexOfCompletedPath: Int = getColumnIndexOrThrow(_stmt, "completedPath")
        val _columnIndexOfErrorCode: Int = getColumnIndexOrThrow(_stmt, "errorCode")
        val _columnIndexOfUpdatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtEpochMs")
        val _result: ExportJobEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpDraftId: Long
          _tmpDraftId = _stmt.getLong(_columnIndexOfDraftId)
          val _tmpState: ExportState
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfState)
          // State text is decoded by stringToExportState; other queries here compare it with
          // literals such as 'CANCELLED' and 'SUCCEEDED_EDITING', so the converter's text for
          // those states must equal those literals.
          _tmpState = __sixtyXTypeConverters.stringToExportState(_tmp)
          val _tmpProgressPermille: Int
          _tmpProgressPermille = _stmt.getLong(_columnIndexOfProgressPermille).toInt()
          val _tmpTemporaryPath: String?
          if (_stmt.isNull(_columnIndexOfTemporaryPath)) {
            _tmpTemporaryPath = null
          } else {
            _tmpTemporaryPath = _stmt.getText(_columnIndexOfTemporaryPath)
          }
          val _tmpCompletedPath: String?
          if (_stmt.isNull(_columnIndexOfCompletedPath)) {
            _tmpCompletedPath = null
          } else {
            _tmpCompletedPath = _stmt.getText(_columnIndexOfCompletedPath)
          }
          val _tmpErrorCode: String?
          if (_stmt.isNull(_columnIndexOfErrorCode)) {
            _tmpErrorCode = null
          } else {
            _tmpErrorCode = _stmt.getText(_columnIndexOfErrorCode)
          }
          val _tmpUpdatedAtEpochMs: Long
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs)
          _result =
              ExportJobEntity(_tmpId,_tmpDraftId,_tmpState,_tmpProgressPermille,_tmpTemporaryPath,_tmpCompletedPath,_tmpErrorCode,_tmpUpdatedAtEpochMs)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-time read on a read-only connection of cancelled jobs whose errorCode equals
   * discardingError, oldest updatedAtEpochMs first; an empty list when none match.
   */
  public override suspend fun pendingDiscards(discardingError: String):
      List<ExportJobEntity> {
    // Rows whose errorCode is NULL never satisfy errorCode = ?, so they are never listed here.
    val _sql: String =
        "SELECT * FROM exports WHERE state = 'CANCELLED' AND errorCode = ? ORDER BY updatedAtEpochMs ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, discardingError)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDraftId: Int = getColumnIndexOrThrow(_stmt, "draftId")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfProgressPermille: Int = getColumnIndexOrThrow(_stmt, "progressPermille")
        val _columnIndexOfTemporaryPath: Int = getColumnIndexOrThrow(_stmt, "temporaryPath")
        val _columnIndexOfCompletedPath: Int = getColumnIndexOrThrow(_stmt, "completedPath")
        val _columnIndexOfErrorCode: Int = getColumnIndexOrThrow(_stmt, "errorCode")
        val _columnIndexOfUpdatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtEpochMs")
        val _result: MutableList<ExportJobEntity> = mutableListOf()
        // Rows are decoded in query order, so the list keeps the ascending update-time order.
        while (_stmt.step()) {
          val _item: ExportJobEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpDraftId: Long
          _tmpDraftId = _stmt.getLong(_columnIndexOfDraftId)
          val _tmpState: ExportState
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfState)
          _tmpState = __sixtyXTypeConverters.stringToExportState(_tmp)
          val _tmpProgressPermille: Int
          _tmpProgressPermille = _stmt.getLong(_columnIndexOfProgressPermille).toInt()
          val _tmpTemporaryPath: String?
          if (_stmt.isNull(_columnIndexOfTemporaryPath)) {
            _tmpTemporaryPath = null
          } else {
            _tmpTemporaryPath = _stmt.getText(_columnIndexOfTemporaryPath)
          }
          val _tmpCompletedPath: String?
          if (_stmt.isNull(_columnIndexOfCompletedPath)) {
            _tmpCompletedPath = null
          } else {
            _tmpCompletedPath = _stmt.getText(_columnIndexOfCompletedPath)
          }
          val _tmpErrorCode: String?
          if (_stmt.isNull(_columnIndexOfErrorCode)) {
            _tmpErrorCode = null
          } else {
            _tmpErrorCode = _stmt.getText(_columnIndexOfErrorCode)
          }
          val _tmpUpdatedAtEpochMs: Long
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs)
          _item =
              ExportJobEntity(_tmpId,_tmpDraftId,_tmpState,_tmpProgressPermille,_tmpTemporaryPath,_tmpCompletedPath,_tmpErrorCode,_tmpUpdatedAtEpochMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists this draft's jobs whose stored state is 'SUCCEEDED_EDITING'; the query has no ORDER BY,
   * so the list order is not fixed.
   */
  public override suspend fun editedExports(draftId: Long): List<ExportJobEntity> {
    val _sql: String = "SELECT * FROM exports WHERE draftId = ? AND state = 'SUCCEEDED_EDITING'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, draftId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDraftId: Int = getColumnIndexOrThrow(_stmt, "draftId")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfProgressPermille: Int = getColumnIndexOrThrow(_stmt, "progressPermille")
        val _columnIndexOfTemporaryPath: Int = getColumnIndexOrThrow(_stmt, "temporaryPath")
        val _columnIndexOfCompletedPath: Int = getColumnIndexOrThrow(_stmt, "completedPath")
        val _columnIndexOfErrorCode: Int = getColumnIndexOrThrow(_stmt, "errorCode")
        val _columnIndexOfUpdatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "updatedAtEpochMs")
        val _result: MutableList<ExportJobEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ExportJobEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpDraftId: Long
          _tmpDraftId = _stmt.getLong(_columnIndexOfDraftId)
          val _tmpState: ExportState
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfState)
          _tmpState = __sixtyXTypeConverters.stringToExportState(_tmp)
          val _tmpProgressPermille: Int
          _tmpProgressPermille = _stmt.getLong(_columnIndexOfProgressPermille).toInt()
          val _tmpTemporaryPath: String?
          if (_stmt.isNull(_columnIndexOfTemporaryPath)) {
            _tmpTemporaryPath = null
          } else {
            _tmpTemporaryPath = _stmt.getText(_columnIndexOfTemporaryPath)
          }
          val _tmpCompletedPath: String?
          if (_stmt.isNull(_columnIndexOfCompletedPath)) {
            _tmpCompletedPath = null
          } else {
            _tmpCompletedPath = _stmt.getText(_columnIndexOfCompletedPath)
          }
          val _tmpErrorCode: String?
          if (_stmt.isNull(_columnIndexOfErrorCode)) {
            _tmpErrorCode = null
          } else {
            _tmpErrorCode = _stmt.getText(_columnIndexOfErrorCode)
          }
          val _tmpUpdatedAtEpochMs: Long
          _tmpUpdatedAtEpochMs = _stmt.getLong(_columnIndexOfUpdatedAtEpochMs)
          _item =
              ExportJobEntity(_tmpId,_tmpDraftId,_tmpState,_tmpProgressPermille,_tmpTemporaryPath,_tmpCompletedPath,_tmpErrorCode,_tmpUpdatedAtEpochMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Next free source position: one past the highest stored position, e.g. positions 0, 1 and 4
   * give 5. With no rows, MAX is NULL, COALESCE gives -1 and adding 1 gives 0. Gaps are never
   * reused.
   */
  protected override suspend fun nextSourcePosition(draftId: Long): Int {
    val _sql: String = "SELECT COALESCE(MAX(position), -1) + 1 FROM sources WHERE draftId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, draftId)
        val _result: Int
        // An aggregate query always yields one row, so the 0 fallback is only a guard.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * COUNT(*) always returns one row, giving 0 for a draft with no sources or an unknown id.
   */
  protected override suspend fun sourceCount(draftId: Long): Int {
    val _sql: String = "SELECT COUNT(*) FROM sources WHERE draftId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, draftId)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the job only while its state is still 'SUCCEEDED_EDITING' and returns the rows
   * removed, so 0 means nothing was deleted, either because the id is unknown or because the job
   * has moved to another state.
   */
  public override suspend fun deleteEditedExport(jobId: String): Int {
    val _sql: String = "DELETE FROM exports WHERE id = ? AND state = 'SUCCEEDED_EDITING'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, jobId)
        _stmt.step()
        // getTotalChangedRows reads the change count of the connection's latest statement, so it
        // must run right after step and before any other statement on this connection.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every source row of the draft; a draft with no sources is a no-op and nothing is
   * returned.
   */
  protected override suspend fun deleteSources(draftId: Long) {
    val _sql: String = "DELETE FROM sources WHERE draftId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, draftId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the draft row with this id; nothing is returned, so a missing id passes silently.
   */
  protected override suspend fun deleteDraft(draftId: Long) {
    val _sql: String = "DELETE FROM drafts WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, draftId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the job only while it is cancelled with exactly this errorCode, the same rows
   * pendingDiscards lists, and returns the rows removed; 0 means it no longer matched, e.g. after
   * an upsert changed its state.
   */
  public override suspend fun deleteDiscardingExport(jobId: String, discardingError: String): Int {
    val _sql: String = "DELETE FROM exports WHERE id = ? AND state = 'CANCELLED' AND errorCode = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, jobId)
        // Parameters are bound in placeholder order: job id first, then the error code.
        _argIndex = 2
        _stmt.bindText(_argIndex, discardingError)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Appends to the lists in _map the source rows whose draftId is one of its keys, using one IN
   * query per call.
   */
  private fun __fetchRelationshipsourcesAscomSolvivioSixtyxDataSourceEntity(_connection:
      SQLiteConnection, _map: LongSparseArray<MutableList<SourceEntity>>) {
    // With no keys there is nothing to load, and no statement is prepared.
    if (_map.isEmpty()) {
      return
    }
    // Above 999 keys the map is split into smaller maps and this method recurses on each, keeping
    // every query at or below 999 bound parameters; the rows found go into the lists held by _map.
    if (_map.size() > 999) {
      recursiveFetchLongSparseArray(_map, true) { _tmpMap ->
        __fetchRelationshipsourcesAscomSolvivioSixtyxDataSourceEntity(_connection, _tmpMap)
      }
      return
    }
    val _stringBuilder: StringBuilder = StringBuilder()
    // The column list is explicit, so the fixed indexes 0 to 9 below match it whatever the table's
    // column order.
    _stringBuilder.append("SELECT `id`,`draftId`,`position`,`uri`,`kind`,`displayName`,`durationMs`,`width`,`height`,`rotationDegrees` FROM `sources` WHERE `draftId` IN (")
    val _inputSize: Int = _map.size()
    // One placeholder per key, e.g. three drafts give IN (?,?,?), bound below from keyAt in the
    // map's key order.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    for (i in 0 until _map.size()) {
      val _item: Long = _map.keyAt(i)
      _stmt.bindLong(_argIndex, _item)
      _argIndex++
    }
    try {
      // draftId is in the explicit column list at index 1, so this lookup finds it and the -1
      // return is only a guard.
      val _itemKeyIndex: Int = getColumnIndex(_stmt, "draftId")
      if (_itemKeyIndex == -1) {
        return
      }
      val _columnIndexOfId: Int = 0
      val _columnIndexOfDraftId: Int = 1
      val _columnIndexOfPosition: Int = 2
      val _columnIndexOfUri: Int = 3
      val _columnIndexOfKind: Int = 4
      val _columnIndexOfDisplayName: Int = 5
      val _columnIndexOfDurationMs: Int = 6
      val _columnIndexOfWidth: Int = 7
      val _columnIndexOfHeight: Int = 8
      val _columnIndexOfRotationDegrees: Int = 9
      // The query has no ORDER BY, so sources are appended in the order the database returns them,
      // not sorted by position.
      while (_stmt.step()) {
        val _tmpKey: Long
        _tmpKey = _stmt.getLong(_itemKeyIndex)
        // Every row's draftId comes from the IN list, so a list is normally found; a null skips
        // the row.
        val _tmpRelation: MutableList<SourceEntity>? = _map.get(_tmpKey)
        if (_tmpRelation != null) {
          val _item_1: SourceEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpDraftId: Long
          _tmpDraftId = _stmt.getLong(_columnIndexOfDraftId)
          val _tmpPosition: Int
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition).toInt()
          val _tmpUri: String
          _tmpUri = _stmt.getText(_columnIndexOfUri)
          val _tmpKind: SourceKind
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfKind)
          _tmpKind = __sixtyXTypeConverters.stringToSourceKind(_tmp)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpDurationMs: Long?
          if (_stmt.isNull(_columnIndexOfDurationMs)) {
            _tmpDurationMs = null
          } else {
            _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          }
          val _tmpWidth: Int?
          if (_stmt.isNull(_columnIndexOfWidth)) {
            _tmpWidth = null
          } else {
            _tmpWidth = _stmt.getLong(_columnIndexOfWidth).toInt()
          }
          val _tmpHeight: Int?
          if (_stmt.isNull(_columnIndexOfHeight)) {
            _tmpHeight = null
          } else {
            _tmpHeight = _stmt.getLong(_columnIndexOfHeight).toInt()
          }
          val _tmpRotationDegrees: Int?
          if (_stmt.isNull(_columnIndexOfRotationDegrees)) {
            _tmpRotationDegrees = null
          } else {
            _tmpRotationDegrees = _stmt.getLong(_columnIndexOfRotationDegrees).toInt()
          }
          _item_1 =
              SourceEntity(_tmpId,_tmpDraftId,_tmpPosition,_tmpUri,_tmpKind,_tmpDisplayName,_tmpDurationMs,_tmpWidth,_tmpHeight,_tmpRotationDegrees)
          // Appending to the list held in the map is how observeDraft receives the sources, since
          // it pairs each draft with that same list object.
          _tmpRelation.add(_item_1)
        }
      }
    } finally {
      // Closed in finally, which the early return for a missing draftId column also passes
      // through.
      _stmt.close()
    }
  }

  public companion object {
    /**
     * No converter has to be supplied from outside: the list is empty because SixtyXTypeConverters
     * is created inside this class.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
