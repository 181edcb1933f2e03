/*
 * Names the icons of the studio UI, each backed by either an Android drawable resource or an
 * inline SVG-style path string. Callers must check which source an entry carries.
 */
package com.solvivio.sixtyx.ui.theme

import androidx.annotation.DrawableRes
import com.solvivio.sixtyx.R

/**
 * Defaults mark the absent source: an empty path means use the drawable, and a drawable of 0 means
 * draw the path.
 */
enum class StudioGlyph(val path: String = "", @param:DrawableRes val drawable: Int = 0) {
    CAMERA(drawable = R.drawable.ic_studio_camera),
    LIBRARY(drawable = R.drawable.ic_studio_library),
    SETTINGS(drawable = R.drawable.ic_studio_settings),
    SWITCH(drawable = R.drawable.ic_studio_switch),
    CLOCK(drawable = R.drawable.ic_studio_clock),
    TUNE(drawable = R.drawable.ic_studio_tune),
    PLAY(drawable = R.drawable.ic_studio_play),
    /**
     * Path entries use SVG path commands (M, L, H, V, C, Z) in the shape's own coordinate units.
     */
    LANDSCAPE("M2 25L11 10L17 19L21 13L28 25Z M8 15L11 17L14 15 M21 6L22 4 M26 8L28 8"),
    CITY("M3 26V12H11V26 M11 26V4H21V26 M21 17H27V26 M1 26H29 M6 16H8 M6 20H8 M14 8H17 M14 12H17 M14 16H17 M14 20H17 M24 21H25"),
    SKY("M8 25H24C30 25 30 16 24 16C23 9 13 9 11 16C4 14 2 25 8 25Z M15 6V3 M7 9L5 7 M24 9L26 7 M3 15H1 M28 13H30"),
    ARROW_RIGHT("M4 15H26 M18 6L27 15L18 24"),
    MORE("M14 5H14.1 M14 14H14.1 M14 23H14.1"),
    MUSIC("M12 22V5L25 2V19 M12 22C12 28 2 28 2 23C2 18 12 18 12 22 M25 19C25 25 15 25 15 20C15 15 25 15 25 19"),
}
