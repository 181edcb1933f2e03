package com.solvivio.sixtyx.data

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class SixtyXDatabase_Impl : SixtyXDatabase() {
  private val _draftDao: Lazy<DraftDao> = lazy {
    DraftDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(8, "988d0be1064207f32551ecddf156d2bc", "d3c08edbe4d731e6dd606f716cf8b1cf") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `drafts` (`id` INTEGER NOT NULL, `mode` TEXT NOT NULL, `soundtrackUri` TEXT, `soundtrackName` TEXT, `updatedAtEpochMs` INTEGER NOT NULL, `output_aspect` TEXT NOT NULL, `output_width` INTEGER NOT NULL, `output_height` INTEGER NOT NULL, `output_fps` INTEGER NOT NULL, `output_videoBitrate` INTEGER NOT NULL, `output_keyFrameIntervalSeconds` REAL NOT NULL, `output_outputDurationMs` INTEGER NOT NULL, `output_captureDurationMs` INTEGER NOT NULL, `output_framing` TEXT NOT NULL, `output_audioBitrate` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sources` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `draftId` INTEGER NOT NULL, `position` INTEGER NOT NULL, `uri` TEXT NOT NULL, `kind` TEXT NOT NULL, `displayName` TEXT NOT NULL, `durationMs` INTEGER, `width` INTEGER, `height` INTEGER, `rotationDegrees` INTEGER, FOREIGN KEY(`draftId`) REFERENCES `drafts`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_sources_draftId` ON `sources` (`draftId`)")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_sources_draftId_position` ON `sources` (`draftId`, `position`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `exports` (`id` TEXT NOT NULL, `draftId` INTEGER NOT NULL, `state` TEXT NOT NULL, `progressPermille` INTEGER NOT NULL, `temporaryPath` TEXT, `completedPath` TEXT, `errorCode` TEXT, `updatedAtEpochMs` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '988d0be1064207f32551ecddf156d2bc')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `drafts`")
        connection.execSQL("DROP TABLE IF EXISTS `sources`")
        connection.execSQL("DROP TABLE IF EXISTS `exports`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsDrafts: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsDrafts.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDrafts.put("mode", TableInfo.Column("mode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDrafts.put("soundtrackUri", TableInfo.Column("soundtrackUri", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDrafts.put("soundtrackName", TableInfo.Column("soundtrackName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDrafts.put("updatedAtEpochMs", TableInfo.Column("updatedAtEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDrafts.put("output_aspect", TableInfo.Column("output_aspect", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDrafts.put("output_width", TableInfo.Column("output_width", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDrafts.put("output_height", TableInfo.Column("output_height", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDrafts.put("output_fps", TableInfo.Column("output_fps", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDrafts.put("output_videoBitrate", TableInfo.Column("output_videoBitrate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDrafts.put("output_keyFrameIntervalSeconds", TableInfo.Column("output_keyFrameIntervalSeconds", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDrafts.put("output_outputDurationMs", TableInfo.Column("output_outputDurationMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDrafts.put("output_captureDurationMs", TableInfo.Column("output_captureDurationMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDrafts.put("output_framing", TableInfo.Column("output_framing", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDrafts.put("output_audioBitrate", TableInfo.Column("output_audioBitrate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDrafts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDrafts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoDrafts: TableInfo = TableInfo("drafts", _columnsDrafts, _foreignKeysDrafts, _indicesDrafts)
        val _existingDrafts: TableInfo = TableInfo.read(connection, "drafts")
        if (!_infoDrafts.equals(_existingDrafts)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |drafts(com.solvivio.sixtyx.data.DraftEntity).
              | Expected:
              |""".trimMargin() + _infoDrafts + """
              |
              | Found:
              |""".trimMargin() + _existingDrafts)
        }
        val _columnsSources: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsSources.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSources.put("draftId", TableInfo.Column("draftId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSources.put("position", TableInfo.Column("position", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSources.put("uri", TableInfo.Column("uri", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSources.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSources.put("displayName", TableInfo.Column("displayName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSources.put("durationMs", TableInfo.Column("durationMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSources.put("width", TableInfo.Column("width", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSources.put("height", TableInfo.Column("height", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSources.put("rotationDegrees", TableInfo.Column("rotationDegrees", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSources: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysSources.add(TableInfo.ForeignKey("drafts", "CASCADE", "NO ACTION", listOf("draftId"), listOf("id")))
        val _indicesSources: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesSources.add(TableInfo.Index("index_sources_draftId", false, listOf("draftId"), listOf("ASC")))
        _indicesSources.add(TableInfo.Index("index_sources_draftId_position", true, listOf("draftId", "position"), listOf("ASC", "ASC")))
        val _infoSources: TableInfo = TableInfo("sources", _columnsSources, _foreignKeysSources, _indicesSources)
        val _existingSources: TableInfo = TableInfo.read(connection, "sources")
        if (!_infoSources.equals(_existingSources)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |sources(com.solvivio.sixtyx.data.SourceEntity).
              | Expected:
              |""".trimMargin() + _infoSources + """
              |
              | Found:
              |""".trimMargin() + _existingSources)
        }
        val _columnsExports: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsExports.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExports.put("draftId", TableInfo.Column("draftId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExports.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExports.put("progressPermille", TableInfo.Column("progressPermille", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExports.put("temporaryPath", TableInfo.Column("temporaryPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExports.put("completedPath", TableInfo.Column("completedPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExports.put("errorCode", TableInfo.Column("errorCode", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsExports.put("updatedAtEpochMs", TableInfo.Column("updatedAtEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysExports: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesExports: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoExports: TableInfo = TableInfo("exports", _columnsExports, _foreignKeysExports, _indicesExports)
        val _existingExports: TableInfo = TableInfo.read(connection, "exports")
        if (!_infoExports.equals(_existingExports)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |exports(com.solvivio.sixtyx.data.ExportJobEntity).
              | Expected:
              |""".trimMargin() + _infoExports + """
              |
              | Found:
              |""".trimMargin() + _existingExports)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "drafts", "sources", "exports")
  }

  public override fun clearAllTables() {
    super.performClear(true, "drafts", "sources", "exports")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(DraftDao::class, DraftDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun draftDao(): DraftDao = _draftDao.value
}
