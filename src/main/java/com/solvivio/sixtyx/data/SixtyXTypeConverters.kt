/*
 * Stores each of five enums as its constant name in a TEXT column and reads it back with valueOf,
 * so each pair round-trips exactly. Renaming or removing a constant makes rows stored under the
 * old name unreadable, because valueOf throws IllegalArgumentException for a string that matches
 * no constant.
 */
package com.solvivio.sixtyx.data

import androidx.room.TypeConverter
import com.solvivio.sixtyx.domain.FramingMode
import com.solvivio.sixtyx.domain.OutputAspect
import com.solvivio.sixtyx.domain.SourceKind
import com.solvivio.sixtyx.domain.SourceMode

class SixtyXTypeConverters {
    @TypeConverter
    fun sourceModeToString(value: SourceMode): String = value.name

    @TypeConverter
    fun stringToSourceMode(value: String): SourceMode = SourceMode.valueOf(value)

    @TypeConverter
    fun sourceKindToString(value: SourceKind): String = value.name

    @TypeConverter
    fun stringToSourceKind(value: String): SourceKind = SourceKind.valueOf(value)

    @TypeConverter
    fun outputAspectToString(value: OutputAspect): String = value.name

    @TypeConverter
    fun stringToOutputAspect(value: String): OutputAspect = OutputAspect.valueOf(value)

    @TypeConverter
    fun framingModeToString(value: FramingMode): String = value.name

    @TypeConverter
    fun stringToFramingMode(value: String): FramingMode = FramingMode.valueOf(value)

    /**
     * ExportState is resolved from this package, unlike the four enums imported from domain.
     */
    @TypeConverter
    fun exportStateToString(value: ExportState): String = value.name

    @TypeConverter
    fun stringToExportState(value: String): ExportState = ExportState.valueOf(value)
}
