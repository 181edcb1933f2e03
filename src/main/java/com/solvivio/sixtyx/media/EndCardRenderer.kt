/*
 * Renders a branded end card at the requested size and saves it as a PNG file. render checks the
 * size, fills the background, draws both text lines centered through drawCenteredText, then
 * encodes. The bitmap is recycled even if a step throws.
 */
package com.solvivio.sixtyx.media

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import com.solvivio.sixtyx.domain.MediaLimits
import java.io.File
import java.io.FileNotFoundException

object EndCardRenderer {
    const val titleText = "60x"
    const val subtitleText = "Made with 60x"

    @Throws(FileNotFoundException::class)
    fun render(file: File, width: Int, height: Int) {
        // Rejected sizes fail with IllegalArgumentException before any directory or bitmap is
        // created.
        require(MediaLimits.validDimensions(width, height)) { "Unsupported end-card dimensions" }
        file.parentFile?.mkdirs()
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        try {
            val canvas = Canvas(bitmap)
            canvas.drawColor(MIDNIGHT_MINT)
            val centerX = width / 2f
            // Text size scales from the shorter side, so a 1080x1920 card gets a 302.4 px title.
            val unit = minOf(width, height).toFloat()

            val title = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = MINT
                textAlign = Paint.Align.CENTER
                textSize = unit * 0.28f
                typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
            }
            drawCenteredText(canvas, titleText, centerX, height * 0.44f, title)

            val subtitle = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = CORAL
                textAlign = Paint.Align.CENTER
                textSize = unit * 0.075f
                typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
            }
            drawCenteredText(canvas, subtitleText, centerX, height * 0.58f, subtitle)

            // use closes the stream even when check throws IllegalStateException.
            file.outputStream().use { output ->
                check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) { "Could not encode end card" }
            }
        } finally {
            // Frees pixel memory on every path, so the bitmap must not be touched afterwards.
            bitmap.recycle()
        }
    }

    private fun drawCenteredText(canvas: Canvas, text: String, centerX: Float, centerY: Float, paint: Paint) {
        // Ascent is negative, so with ascent -80 and descent 20 the baseline lands 30 px below
        // centerY, centering the glyphs vertically.
        val baseline = centerY - (paint.fontMetrics.ascent + paint.fontMetrics.descent) / 2f
        canvas.drawText(text, centerX, baseline, paint)
    }

    private const val MIDNIGHT_MINT = 0xFF020D14.toInt()
    private const val MINT = 0xFF48DFFF.toInt()
    private const val CORAL = 0xFFFF4055.toInt()
}
