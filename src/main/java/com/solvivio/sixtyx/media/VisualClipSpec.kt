/*
 * Describes one visual clip by URI, kind, duration, playback speed (defaulting to 1) and source
 * dimensions.
 */
package com.solvivio.sixtyx.media

data class VisualClipSpec(
    val uri: String,
    val kind: VisualClipKind,
    val durationMs: Long,
    val speed: Float = 1f,
    val sourceWidth: Int,
    val sourceHeight: Int,
)
