/*
 * Holds an export's ordered visual clips, optional audio, output size, frame rate, framing and
 * encoder settings.
 */
package com.solvivio.sixtyx.media

import com.solvivio.sixtyx.domain.FramingMode

data class CompositionSpec(
    val visuals: List<VisualClipSpec>,
    val audio: AudioSpec?,
    val width: Int,
    val height: Int,
    val fps: Int,
    val framing: FramingMode,
    val videoBitrate: Int,
    val audioBitrate: Int,
    val keyFrameIntervalSeconds: Float,
) {
    /**
     * Computed once at construction; no visuals gives zero.
     */
    val totalDurationMs: Long = visuals.sumOf(VisualClipSpec::durationMs)
}
