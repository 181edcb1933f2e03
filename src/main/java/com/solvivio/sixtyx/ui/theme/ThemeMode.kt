/*
 * Lists the theme choices; stored names that do not match fall back to DARK.
 */
package com.solvivio.sixtyx.ui.theme

enum class ThemeMode {
    SYSTEM,
    DARK,
    LIGHT;

    companion object {
        fun fromStored(value: String): ThemeMode =
            entries.firstOrNull { it.name == value } ?: DARK
    }
}
