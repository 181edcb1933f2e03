/*
 * Shared Compose building blocks for the studio screens, built on the theme's brush font,
 * torn-paper shape, grunge texture and mint colours. StudioIcon turns a glyph into an icon, and
 * the button uses it for its trailing glyph. The wordmark, panel and heading mostly arrange other
 * theme composables. IntervalDial and FilmStripMark draw their artwork directly on a Canvas from
 * dp measurements, taking colours from the current MaterialTheme.
 */
package com.solvivio.sixtyx.ui.theme

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import kotlin.math.cos
import kotlin.math.sin

/**
 * Renders a glyph one of two ways, from its drawable resource or from its path string, and applies
 * the same 23dp size and tint either way.
 */
@Composable
fun StudioIcon(
    glyph: StudioGlyph,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    tint: Color = LocalContentColor.current
) {
    // A zero drawable id means the glyph has no resource, so the code falls through to building a
    // vector from glyph.path.
    if (glyph.drawable != 0) {
        Icon(
            painter = painterResource(glyph.drawable),
            contentDescription = contentDescription,
            modifier = modifier.size(23.dp),
            tint = tint
        )
        // Returning here keeps a single Icon in the composition for drawable glyphs.
        return
    }

    // Keyed on the glyph, so the path string is parsed and the vector rebuilt only when a
    // different glyph is passed.
    val vector = remember(glyph) {
        // Path coordinates live in a 30x30 viewport shown at 23dp. Fill and stroke are white so
        // that Icon's tint recolours them. Only PLAY gets a fill, and MORE gets a 3-unit stroke
        // instead of 1.5.
        ImageVector.Builder(
            name = glyph.name,
            defaultWidth = 30.dp,
            defaultHeight = 30.dp,
            viewportWidth = 30f,
            viewportHeight = 30f
        ).addPath(
            pathData = PathParser().parsePathString(glyph.path).toNodes(),
            fill = if (glyph == StudioGlyph.PLAY) SolidColor(Color.White) else null,
            stroke = SolidColor(Color.White),
            strokeLineWidth = if (glyph == StudioGlyph.MORE) 3f else 1.5f,
            strokeLineCap = StrokeCap.Round,
            strokeLineJoin = StrokeJoin.Round
        ).build()
    }

    Icon(
        imageVector = vector,
        contentDescription = contentDescription,
        modifier = modifier.size(23.dp),
        tint = tint
    )
}

@Composable
fun SixtyXWordmark(modifier: Modifier = Modifier, compact: Boolean = false) {
    // Stacks the rotated "60X" and crown row above the tagline, both centred horizontally.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Rotated brush-font wordmark with grunge texture.
            Text(
                text = "60X",
                color = MaterialTheme.colorScheme.onBackground,
                fontFamily = GrungeBrushFamily,
                fontSize = if (compact) 42.sp else 54.sp,
                lineHeight = if (compact) 52.sp else 64.sp,
                letterSpacing = (-2).sp,
                modifier = Modifier
                    .rotate(-5f)
                    .grungeTexture(
                        ink = MaterialTheme.colorScheme.background,
                        strength = 1f,
                    )
            )
            // The crown sits to the right of the tilted text, vertically centred in the row.
            CrownMark(modifier = Modifier.padding(start = 2.dp))
        }
        Text(
            text = "LIFE ACCELERATED",
            color = MaterialTheme.colorScheme.onBackground,
            fontFamily = GrungeBrushFamily,
            fontSize = 11.sp,
            lineHeight = 18.sp,
            modifier = Modifier.rotate(-3f)
        )
    }
}

@Composable
fun StudioPanel(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    // Adds nothing of its own; all layout and styling come from TransparentGrungePanel.
    TransparentGrungePanel(modifier = modifier, content = content)
}

/**
 * A full-width button at least 54dp tall. Disabled colours fall back to the surface colour and
 * onSurface at 38% alpha instead of mint.
 */
@Composable
fun StudioPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    trailingGlyph: StudioGlyph? = null
) {
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().heightIn(min = 54.dp),
        enabled = enabled,
        shape = TornPaperShape,
        colors = ButtonDefaults.buttonColors(
            containerColor = Mint,
            contentColor = MidnightMint,
            disabledContainerColor = MaterialTheme.colorScheme.surface,
            disabledContentColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
        ),
        contentPadding = PaddingValues(horizontal = 18.dp, vertical = 14.dp)
    ) {
        // The text takes weight(1f) only when a glyph follows, which pushes the icon to the far
        // end. Without a glyph the text keeps its natural width inside the Button's row.
        Text(
            text = text,
            fontSize = 19.sp,
            lineHeight = 28.sp,
            fontFamily = GrungeBrushFamily,
            modifier = (if (trailingGlyph != null) Modifier.weight(1f) else Modifier)
                .grungeTexture(ink = MidnightMint, strength = 0.45f)
        )
        if (trailingGlyph != null) {
            // The caller's size(28.dp) comes before StudioIcon's own size(23.dp) in the chain, so
            // the outer constraint wins and the icon measures 28dp.
            StudioIcon(
                glyph = trailingGlyph,
                modifier = Modifier.padding(start = 10.dp).size(28.dp)
            )
        }
    }
}

@Composable
fun StudioHeading(title: String, eyebrow: String, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier.fillMaxWidth().padding(bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // Eyebrow label above a torn-paper title.
        Text(
            eyebrow,
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelMedium
        )
        // The title is drawn by TornPaperLabel 10dp below the eyebrow, using the column's spacing.
        TornPaperLabel(text = title)
    }
}

/**
 * Draws a clock-like ring of 60 tick marks in an 88dp box, with the value and an "INTERVAL"
 * caption centred on top.
 */
@Composable
fun IntervalDial(value: String, modifier: Modifier = Modifier) {
    val ink = MaterialTheme.colorScheme.primary
    val rule = MaterialTheme.colorScheme.outlineVariant
    Box(modifier.size(88.dp), contentAlignment = Alignment.Center) {
        Canvas(Modifier.fillMaxSize()) {
            // Insets the radius by 2dp from the box edge. For the 88dp box that gives 44 - 2 =
            // 42dp, which keeps the 3dp highlight stroke from being clipped.
            val radius = size.minDimension / 2f - 2.dp.toPx()
            // 60 ticks, longer every fifth; the first one is highlighted.
            repeat(60) { tick ->
                val angle = Math.toRadians(tick * 6.0 - 90.0)
                // Each tick is 6 degrees apart, offset by -90 degrees. Tick 0 therefore lands
                // straight up at (center.x, center.y - radius), and tick 15 at the right edge.
                val outer = Offset(center.x + cos(angle).toFloat() * radius, center.y + sin(angle).toFloat() * radius)
                // Every fifth tick (0, 5, 10 and so on) starts 7dp inside the rim. The others
                // start 3dp inside, so the major ticks are longer.
                val inner = Offset(
                    center.x + cos(angle).toFloat() * (radius - if (tick % 5 == 0) 7.dp.toPx() else 3.dp.toPx()),
                    center.y + sin(angle).toFloat() * (radius - if (tick % 5 == 0) 7.dp.toPx() else 3.dp.toPx())
                )
                // Only tick 0 is drawn in the primary colour at 3dp width. All the others use
                // outlineVariant at 1dp.
                drawLine(
                    color = if (tick == 0) ink else rule,
                    start = inner,
                    end = outer,
                    strokeWidth = (if (tick == 0) 3.dp else 1.dp).toPx()
                )
            }
        }
        // The Box's centre alignment puts this text column in the middle of the ring.
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(value, fontSize = 17.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
            Text("INTERVAL", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/**
 * Draws three outlined film frames centred in a 76dp-tall strip, with sprocket holes above and
 * below and a small crosshair at the centre.
 */
@Composable
fun FilmStripMark(modifier: Modifier = Modifier) {
    val ink = MaterialTheme.colorScheme.primary
    val rule = MaterialTheme.colorScheme.outlineVariant
    Canvas(modifier.fillMaxWidth().height(76.dp)) {
        val frameWidth = 48.dp.toPx()
        val gap = 8.dp.toPx()
        // The three frames plus two gaps span 3·48 + 2·8 = 160dp, so the row starts 80dp left of
        // the centre.
        val left = center.x - (frameWidth * 3 + gap * 2) / 2f
        repeat(3) { index ->
            val x = left + index * (frameWidth + gap)
            // The middle frame (index 1) gets the primary colour. The frames run from y = 14dp to
            // 62dp.
            drawRect(
                color = if (index == 1) ink else rule,
                topLeft = Offset(x, 14.dp.toPx()),
                size = Size(frameWidth, 48.dp.toPx()),
                style = Stroke(width = 1.5f.dp.toPx())
            )
            // Four holes per frame at 12dp steps, starting 3dp in: x + 3, 15, 27 and 39dp. The
            // last hole ends at 44dp, still inside the 48dp frame.
            repeat(4) { pair ->
                val sx = x + pair * 12.dp.toPx()
                // The top holes sit at y = 4–8dp, above the frame's 14dp top edge. The bottom
                // holes at 68–72dp sit below its 62dp bottom and within the 76dp canvas.
                drawRect(rule, Offset(sx + 3.dp.toPx(), 4.dp.toPx()), Size(5.dp.toPx(), 4.dp.toPx()))
                drawRect(
                    rule,
                    Offset(sx + 3.dp.toPx(), 68.dp.toPx()),
                    Size(5.dp.toPx(), 4.dp.toPx())
                )
            }
        }
        // The crosshair arms are 10dp long. The canvas centre at y = 38dp is also the vertical
        // midpoint of the frames (14 to 62dp).
        drawLine(ink, Offset(center.x - 5.dp.toPx(), center.y), Offset(center.x + 5.dp.toPx(), center.y), 1.dp.toPx())
        drawLine(ink, Offset(center.x, center.y - 5.dp.toPx()), Offset(center.x, center.y + 5.dp.toPx()), 1.dp.toPx())
    }
}
