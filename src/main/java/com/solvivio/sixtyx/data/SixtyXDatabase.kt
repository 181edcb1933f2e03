/*
 * Room database over the draft, source and export job tables at schema version 8, reached through
 * one DAO.
 */
package com.solvivio.sixtyx.data

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

@Database(
  entities = [DraftEntity::class, SourceEntity::class, ExportJobEntity::class],
  version = 8,
  exportSchema = true,
)
@TypeConverters(SixtyXTypeConverters::class)
abstract class SixtyXDatabase : RoomDatabase() {
  abstract fun draftDao(): DraftDao
}
