/*
 * Builds a torn-paper outline for clipping or backgrounds from a jagged top edge, a notched right
 * side and a jagged bottom edge.
 */
package com.solvivio.sixtyx.ui.theme

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlin.random.Random

object TornPaperShape : Shape {
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        // The inset is capped at a seventh of the height so small shapes keep a body; for example,
        // a 14px-high shape gets a 2px inset.
        val inset = minOf(with(density) { 3.dp.toPx() }, size.height / 7f)
        // Fixed seed keeps the torn edge identical on every layout pass.
        val random = Random(604)
        // One segment per 5dp of width, with at least 12. At 1x density, 300px gives 60 steps and
        // 40px gives 12.
        val steps = maxOf(12, (size.width / with(density) { 5.dp.toPx() }).toInt())
        val path = Path().apply {
            moveTo(0f, inset * 2)
            for (step in 1..steps) {
                lineTo(size.width * step / steps, random.nextFloat() * inset)
            }
            lineTo(size.width - inset, size.height / 3f)
            lineTo(size.width, size.height * 0.7f)
            // Walks back from right to left along the bottom, drawing random points from the same
            // seeded stream after the top edge.
            for (step in steps downTo 0) {
                lineTo(size.width * step / steps, size.height - random.nextFloat() * inset)
            }
            lineTo(inset, size.height * 0.6f)
            close()
        }
        return Outline.Generic(path)
    }
}
