/*
 * Where a plan's sources come from, each with a label string.
 */
package com.solvivio.sixtyx.domain

enum class SourceMode(val label: String) {
    CAMERA("Camera"),
    PHOTOS("Photos"),
    VIDEOS("Videos"),
}
