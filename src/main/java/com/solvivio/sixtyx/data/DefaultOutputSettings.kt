/*
 * Stored output defaults that applyTo turns into concrete pixel dimensions, writing aspect, size,
 * fps and framing onto a copy of a given OutputSettings.
 */
package com.solvivio.sixtyx.data

import com.solvivio.sixtyx.domain.FramingMode
import com.solvivio.sixtyx.domain.OutputAspect
import com.solvivio.sixtyx.domain.OutputSettings

data class DefaultOutputSettings(
    val aspect: OutputAspect = OutputAspect.PORTRAIT,
    val resolution: OutputResolution = OutputResolution.FULL_HD_1080,
    val fps: Int = 30,
    val framing: FramingMode = FramingMode.FIT,
) {
    fun applyTo(settings: OutputSettings): OutputSettings {
        // Any resolution other than HD_720 uses the 1080p edges.
        val shortEdge = if (resolution == OutputResolution.HD_720) 720 else 1080
        val longEdge = if (resolution == OutputResolution.HD_720) 1280 else 1920
        // For example, LANDSCAPE with HD_720 gives 1280x720, and SQUARE uses the short edge twice.
        val (width, height) = when (aspect) {
            OutputAspect.PORTRAIT -> shortEdge to longEdge
            OutputAspect.LANDSCAPE -> longEdge to shortEdge
            OutputAspect.SQUARE -> shortEdge to shortEdge
        }
        return settings.copy(aspect = aspect, width = width, height = height, fps = fps, framing = framing)
    }
}
