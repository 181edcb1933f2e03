/*
 * Builds a set of Compose pieces that give the screen and its controls a worn, spattered look. A
 * lazily built, tileable grain bitmap is tiled behind everything by GrungeBackground, while the
 * grungeTexture modifier scatters seeded flecks and scratches over the label, panel and tab, and
 * over GrungeBackground's grain layer. Every random source uses a fixed seed, so the same size
 * always yields the same pattern, and drawWithCache rebuilds the point lists only when the size or
 * inputs change. GrungeSlider swaps the stock thumb and track for custom drawing, and CrownMark
 * draws a small rotated outline from fractional path coordinates.
 */
package com.solvivio.sixtyx.ui.theme

import android.graphics.Bitmap
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.ImageShader
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solvivio.sixtyx.R
import kotlin.random.Random

/**
 * Font family loaded from the bundled font resource; TornPaperLabel uses it for its text.
 */
val GrungeBrushFamily = FontFamily(Font(R.font.knewave))

// Tileable grain: bilinearly interpolated coarse noise plus fine per-pixel speckle.
private val grungeGrain: ImageBitmap by lazy {
    // A fixed seed means the process builds the same grain tile every time this lazy value is
    // first read.
    val random = Random(6060)
    // The 256 px tile splits into 16 px cells, so each axis has 16 cells plus the wrap row and
    // column below.
    val dimension = 256
    // 17x17 rather than 16x16, because the pixel at x = 255 sits in cell 15 and interpolates
    // toward cell 16. Row and column 16 repeat row and column 0, so the repeated tiles meet
    // without a seam.
    val coarse = Array(17) { FloatArray(17) { random.nextFloat() } }
    for (i in 0..16) { coarse[i][16] = coarse[i][0]; coarse[16][i] = coarse[0][i] }
    // Pixels are filled in row-major order, so index = y * 256 + x; for example, index 600 gives x
    // = 88 and y = 2.
    val pixels = IntArray(dimension * dimension) { index ->
        val x = index % dimension
        val y = index / dimension
        val cellX = x / 16
        val cellY = y / 16
        // Fractional position inside the cell runs from 0 to 15/16; x = 40 gives cellX = 2 and
        // localX = 0.5.
        val localX = (x % 16) / 16f
        val localY = (y % 16) / 16f
        // Interpolates along the cell's top edge; the next statement does the same for the bottom
        // edge, and the two are then blended vertically into a bilinear value in [0, 1).
        val cloud = coarse[cellY][cellX] * (1f - localX) +
            coarse[cellY][cellX + 1] * localX
        val lower = coarse[cellY + 1][cellX] * (1f - localX) +
            coarse[cellY + 1][cellX + 1] * localX
        val blended = cloud * (1f - localY) + lower * localY
        // Squaring the cloud value darkens the low areas before scaling to at most 30, and up to
        // 12 of fine speckle is added. About 4% of pixels are doubled, so alpha stays below 84 and
        // fits the top byte. For example, blended 0.5 with speckle 6 gives 7.5 + 6 = 13.
        val alpha = ((blended * blended * 30f + random.nextFloat() * 12f) *
            if (random.nextFloat() > 0.96f) 2 else 1).toInt()
        (alpha shl 24) or 0xC0C0B5
    }
    // Converts the packed ARGB ints into a platform bitmap and wraps it for Compose drawing.
    Bitmap.createBitmap(pixels, dimension, dimension, Bitmap.Config.ARGB_8888).asImageBitmap()
}

/**
 * Draws seeded flecks and short scratches in the ink color. strength scales every alpha, edgesOnly
 * keeps marks to a border band, and overContent chooses whether the marks land above or below the
 * element's own content.
 */
fun Modifier.grungeTexture(
    ink: Color,
    strength: Float = 1f,
    edgesOnly: Boolean = false,
    overContent: Boolean = false
): Modifier = drawWithCache {
    // The seed is fixed, so a rebuilt cache at the same size puts the marks in the same places and
    // the texture does not shimmer on recomposition.
    val random = Random(60)
    // Area in px divided by density squared gives dp², so there is about one fleck per 85 dp². A
    // 200 x 100 dp box gives 20000 / 85 ≈ 235, kept within 18 to 1800.
    val flecks = (size.width * size.height / (density * density * 85f))
        .toInt()
        .coerceIn(18, 1_800)
    val points = List(flecks) {
        Offset(random.nextFloat() * size.width, random.nextFloat() * size.height)
    }
    // Radii run from 0.2 to 0.85 dp, converted to px.
    val radii = List(flecks) { (0.2f + random.nextFloat() * 0.65f) * density }
    // There is one scratch per 28 flecks, with at least 2, so 235 flecks give 8. Each end lies
    // -0.35 to 0.65 of 45 dp sideways and 0 to 60 dp down, so scratches always slant downward and
    // lean right more often than left.
    val scratches = List((flecks / 28).coerceAtLeast(2)) {
        val start = Offset(random.nextFloat() * size.width, random.nextFloat() * size.height)
        start to start + Offset(
            (random.nextFloat() - 0.35f) * 45.dp.toPx(),
            random.nextFloat() * 60.dp.toPx()
        )
    }
    // With edgesOnly, a point counts only within 14 dp of the left or right side or 10 dp of the
    // top or bottom. Otherwise every point passes.
    fun DrawScope.nearEdge(point: Offset): Boolean = if (!edgesOnly) {
        true
    } else {
        point.x < 14.dp.toPx() || point.x > size.width - 14.dp.toPx() ||
            point.y < 10.dp.toPx() || point.y > size.height - 10.dp.toPx()
    }

    onDrawWithContent {
        // Exactly one of this call and the matching call at the end runs, so the content is drawn
        // once, either under the marks or over them.
        if (overContent) drawContent()
        points.forEachIndexed { index, point ->
            if (!nearEdge(point)) return@forEachIndexed
            // Every seventh fleck is drawn darker, at 0.26 alpha against 0.1 for the rest, and
            // both are scaled by strength.
            drawCircle(
                color = ink.copy(alpha = (if (index % 7 == 0) 0.26f else 0.1f) * strength),
                radius = radii[index],
                center = point
            )
        }
        // Only the start point is tested against the edge band, so a scratch may run inward past
        // it.
        scratches.forEachIndexed { index, (start, end) ->
            if (!nearEdge(start)) return@forEachIndexed
            // Every third scratch uses 0.13 alpha and the others 0.06, again scaled by strength.
            drawLine(
                color = ink.copy(alpha = (if (index % 3 == 0) 0.13f else 0.06f) * strength),
                start = start,
                end = end,
                strokeWidth = 0.5.dp.toPx()
            )
        }
        if (!overContent) drawContent()
    }
}

/**
 * Stacks a background-color fill, a grain-and-fleck layer and a neon spatter layer, then places
 * content on top. Both layers match the parent size, so they follow the outer Box.
 */
@Composable
fun GrungeBackground(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit
) {
    // The theme color is read during composition because the draw lambdas below cannot read
    // MaterialTheme.
    val ink = MaterialTheme.colorScheme.onBackground
    Box(
        modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
    ) {
        Box(
            Modifier
                .matchParentSize()
                .drawWithCache {
                    // The shader brush is built once per cache. Repeated tiling covers any size
                    // with the 256 px tile, and the first use here triggers the lazy bitmap
                    // creation.
                    val grainBrush = ShaderBrush(
                        ImageShader(
                            grungeGrain,
                            TileMode.Repeated,
                            TileMode.Repeated
                        )
                    )
                    onDrawBehind {
                        drawRect(
                            brush = grainBrush,
                            alpha = 0.62f
                        )
                    }
                }
                .grungeTexture(ink = ink)
        )

        // Clustered neon spatter along the side edges, with drips below every other cluster.
        Box(
            Modifier
                .matchParentSize()
                .drawWithCache {
                    val random = Random(600)
                    // Seven clusters alternate between the left edge (even index) and the right
                    // edge (odd index). y steps by 14% of the height, from 6% at index 0 to 90% at
                    // index 6.
                    val clusters = List(7) { index ->
                        Offset(
                            x = if (index % 2 == 0) 0f else size.width,
                            y = size.height * (0.06f + index * 0.14f)
                        )
                    }
                    val spatter = clusters.flatMap { cluster ->
                        List(36) { index ->
                            val tail = index >= 12
                            val wander = if (tail) 1f else 0.35f
                            val offset = Offset(
                                (random.nextFloat() - 0.5f) * 34.dp.toPx() * wander,
                                (random.nextFloat() - 0.5f) * 76.dp.toPx() * wander
                            )
                            // Each drop stores its position, a radius of 0.35 to 2.55 dp and an
                            // alpha of 0.18 to 0.68.
                            Triple(
                                cluster + offset,
                                (0.35f + random.nextFloat() * 2.2f).dp.toPx(),
                                0.18f + random.nextFloat() * 0.5f
                            )
                        }
                    }
                    // Drips hang only from indices 0, 2, 4 and 6, which are the left-edge
                    // clusters. Each starts 3 dp right and 6 dp below its cluster and runs 16 to
                    // 43 dp down. They draw from the same generator after the spatter, so changing
                    // the spatter count changes the drip lengths.
                    val drips = clusters.filterIndexed { index, _ -> index % 2 == 0 }
                        .map { cluster ->
                            val source = cluster + Offset(3.dp.toPx(), 6.dp.toPx())
                            source to source + Offset(
                                0.8f.dp.toPx(),
                                (16f + random.nextFloat() * 27f).dp.toPx()
                            )
                        }
                    onDrawBehind {
                        spatter.forEach { (point, radius, alpha) ->
                            drawCircle(
                                color = Mint.copy(alpha = alpha),
                                radius = radius,
                                center = point
                            )
                        }
                        drips.forEach { (start, end) ->
                            drawLine(
                                color = Mint.copy(alpha = 0.46f),
                                start = start,
                                end = end,
                                strokeWidth = 1.4.dp.toPx(),
                                cap = StrokeCap.Round
                            )
                        }
                    }
                }
        )
        // Content is placed last so it draws above both decorative layers.
        content()
    }
}

@Composable
fun TornPaperLabel(
    text: String,
    modifier: Modifier = Modifier,
    neon: Boolean = false
) {
    // Rotation comes before clip and background, so the torn shape, its fill and the texture all
    // tilt together. The texture sits before padding, so it covers the padded area and draws under
    // the text.
    Box(
        modifier
            .rotate(-2f)
            .clip(TornPaperShape)
            .background(if (neon) Mint else PaperMint)
            .grungeTexture(MidnightMint, strength = 0.65f)
            .padding(horizontal = 14.dp, vertical = 8.dp)
    ) {
        // The text stays MidnightMint on both the neon and the paper background.
        Text(
            text = text,
            color = MidnightMint,
            fontFamily = GrungeBrushFamily,
            fontSize = 21.sp,
            lineHeight = 30.sp
        )
    }
}

@Composable
fun TransparentGrungePanel(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    val ink = MaterialTheme.colorScheme.onSurface
    val shape = RoundedCornerShape(5.dp)
    // The surface is 72% opaque, so the grungy background still shows through the panel.
    Surface(
        modifier = modifier,
        shape = shape,
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.72f),
        border = BorderStroke(
            0.7.dp,
            MaterialTheme.colorScheme.outlineVariant
        )
    ) {
        // The texture is applied before padding, so it spans the whole panel interior.
        Column(
            Modifier
                .grungeTexture(ink, strength = 0.55f)
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
            content = content
        )
    }
}

@Composable
fun NeonActiveTab(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    glyph: StudioGlyph? = null
) {
    val paint = if (selected) {
        Mint
    } else {
        MaterialTheme.colorScheme.surface.copy(alpha = 0.75f)
    }
    val contentColor = if (selected) {
        MidnightMint
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant
    }
    // The taller minimum leaves room for the 28 dp glyph above the label.
    val minHeight = if (glyph == null) 48.dp else 78.dp
    // selectable with Role.Tab reports selection to accessibility services. A disabled tab keeps
    // its paint at 35% alpha, and a selected tab drops the border and takes the torn shape.
    Surface(
        modifier = modifier
            .heightIn(min = minHeight)
            .selectable(
                selected = selected,
                enabled = enabled,
                role = Role.Tab,
                onClick = onClick
            ),
        shape = if (selected) TornPaperShape else RoundedCornerShape(4.dp),
        color = if (enabled) paint else paint.copy(alpha = 0.35f),
        border = if (selected) null else {
            BorderStroke(0.7.dp, MaterialTheme.colorScheme.outlineVariant)
        }
    ) {
        // The fleck ink is inverted against the fill so the marks stay visible on both states.
        Column(
            Modifier
                .grungeTexture(
                    ink = if (selected) MidnightMint else PaperMint,
                    strength = 0.5f
                )
                .padding(
                    horizontal = if (glyph == null) 10.dp else 6.dp,
                    vertical = 8.dp
                ),
            verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            if (glyph != null) {
                StudioIcon(
                    glyph = glyph,
                    modifier = Modifier.size(28.dp),
                    tint = contentColor
                )
            }
            // The label is limited to one line so tabs in a row keep an even height.
            Text(
                text = label,
                color = contentColor,
                style = MaterialTheme.typography.labelLarge,
                maxLines = 1
            )
        }
    }
}

/**
 * The opt-in covers the experimental Slider overload that takes thumb and track slots.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GrungeSlider(
    label: String,
    value: Float,
    valueRange: ClosedFloatingPointRange<Float>,
    steps: Int,
    onValueChange: (Float) -> Unit,
    modifier: Modifier = Modifier
) {
    val trackColor = MaterialTheme.colorScheme.outlineVariant
    // The label becomes the slider's content description, since no visible text is drawn.
    Slider(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.semantics { contentDescription = label },
        valueRange = valueRange,
        steps = steps,
        colors = SliderDefaults.colors(
            thumbColor = Mint,
            activeTrackColor = Mint,
            inactiveTrackColor = trackColor,
            activeTickColor = MidnightMint,
            inactiveTickColor = MaterialTheme.colorScheme.onSurfaceVariant
        ),
        thumb = {
            Box(
                Modifier
                    .size(18.dp)
                    .background(Mint, TornPaperShape)
            )
        },
        track = {
            Canvas(
                Modifier
                    .fillMaxWidth()
                    .height(5.dp)
            ) {
                // The fill fraction comes from the value parameter, clamped to [0, 1]; a range of
                // 0..10 with value 2.5 fills a quarter of the width.
                val fraction = ((value - valueRange.start) /
                    (valueRange.endInclusive - valueRange.start)).coerceIn(0f, 1f)
                val start = Offset(0f, center.y)
                // The full track is drawn first and the active part is overdrawn from the left, so
                // both share round caps and the 5 dp thickness.
                drawLine(
                    trackColor,
                    start,
                    Offset(size.width, center.y),
                    strokeWidth = size.height,
                    cap = StrokeCap.Round
                )
                drawLine(
                    Mint,
                    start,
                    Offset(size.width * fraction, center.y),
                    strokeWidth = size.height,
                    cap = StrokeCap.Round
                )
            }
        }
    )
}

@Composable
fun GrungeIconButton(
    glyph: StudioGlyph,
    description: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    val shape = RoundedCornerShape(5.dp)
    // The translucent bordered surface frames a standard IconButton, and the description is passed
    // to the icon for accessibility.
    Surface(
        modifier = modifier,
        shape = shape,
        color = MaterialTheme.colorScheme.surface.copy(alpha = 0.55f),
        border = BorderStroke(
            0.7.dp,
            MaterialTheme.colorScheme.outlineVariant
        )
    ) {
        IconButton(onClick = onClick, enabled = enabled) {
            StudioIcon(
                glyph = glyph,
                contentDescription = description
            )
        }
    }
}

@Composable
fun CrownMark(modifier: Modifier = Modifier) {
    // The canvas is fixed at 34 dp, and every coordinate is a fraction of its size.
    Canvas(modifier.size(34.dp)) {
        // This closed seven-point outline forms the spiked top of the mark.
        val spike = Path().apply {
            moveTo(size.width * 0.12f, size.height * 0.70f)
            lineTo(size.width * 0.16f, size.height * 0.20f)
            lineTo(size.width * 0.40f, size.height * 0.42f)
            lineTo(size.width * 0.63f, size.height * 0.05f)
            lineTo(size.width * 0.70f, size.height * 0.43f)
            lineTo(size.width * 0.96f, size.height * 0.25f)
            lineTo(size.width * 0.85f, size.height * 0.83f)
            close()
        }
        // DrawScope rotate turns all three strokes 9 degrees about the canvas center.
        rotate(9f) {
            drawPath(
                spike,
                color = Mint,
                style = Stroke(width = 2.5.dp.toPx())
            )
            // A straight base stroke sits under the spikes, sloping slightly downward to the
            // right.
            drawLine(
                color = Mint,
                start = Offset(size.width * 0.23f, size.height * 0.87f),
                end = Offset(size.width * 0.75f, size.height * 0.98f),
                strokeWidth = 2.dp.toPx()
            )
            // A short round-capped stroke drops from near the right corner to the bottom edge.
            drawLine(
                color = Mint,
                start = Offset(size.width * 0.83f, size.height * 0.77f),
                end = Offset(size.width * 0.84f, size.height),
                strokeWidth = 2.dp.toPx(),
                cap = StrokeCap.Round
            )
        }
    }
}
