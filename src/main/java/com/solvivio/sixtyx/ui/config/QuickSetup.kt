package com.solvivio.sixtyx.ui.config

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.solvivio.sixtyx.R
import com.solvivio.sixtyx.domain.Entitlement
import com.solvivio.sixtyx.domain.FramingMode
import com.solvivio.sixtyx.domain.OutputAspect
import com.solvivio.sixtyx.domain.OutputSettings
import com.solvivio.sixtyx.domain.PremiumPolicy
import com.solvivio.sixtyx.domain.SourceMode
import com.solvivio.sixtyx.ui.theme.NeonActiveTab
import com.solvivio.sixtyx.ui.theme.StudioPanel

// Offered values; PremiumPolicy decides which of them only Premium may use.
internal val RESOLUTION_SHORT_EDGES = listOf(720, 1080, 2160)
internal val FRAME_RATES = listOf(24, 30, 60)
internal val VIDEO_LENGTHS_MS = listOf(5_000L, 10_000L, 15_000L, 30_000L, 60_000L, 120_000L)
internal val CAPTURE_LENGTHS_MS = listOf(60_000L, 30 * 60_000L, 60 * 60_000L, 3 * 60 * 60_000L)

/**
 * The canvas of an aspect at a short edge; the long edge is 16:9 of it, so 1080 gives 1080x1920
 * in portrait.
 */
internal fun canvasSize(aspect: OutputAspect, shortEdge: Int): CanvasSize {
    val longEdge = shortEdge * 16 / 9
    return when (aspect) {
        OutputAspect.PORTRAIT -> CanvasSize(shortEdge, longEdge, aspect)
        OutputAspect.LANDSCAPE -> CanvasSize(longEdge, shortEdge, aspect)
        OutputAspect.SQUARE -> CanvasSize(shortEdge, shortEdge, aspect)
    }
}

internal fun OutputSettings.withCanvas(size: CanvasSize): OutputSettings =
    copy(aspect = size.aspect, width = size.width, height = size.height)

/**
 * A choice is premium-only when it alone takes the plain default settings out of the free tier.
 */
internal fun isPremiumOnly(transform: (OutputSettings) -> OutputSettings): Boolean =
    PremiumPolicy.violations(SourceMode.CAMERA, 0, transform(OutputSettings()), Entitlement.FREE)
        .isNotEmpty()

/**
 * Applies the choice, or opens Premium instead when a free user picks a premium-only value.
 */
internal fun chooseSetting(
    premium: Boolean,
    callbacks: ConfigurationCallbacks,
    onPremium: () -> Unit,
    transform: (OutputSettings) -> OutputSettings,
) {
    if (!premium && isPremiumOnly(transform)) onPremium() else callbacks.updateSettings(transform)
}

@Composable
fun QuickSetup(
    settings: OutputSettings,
    mode: SourceMode,
    premium: Boolean,
    callbacks: ConfigurationCallbacks,
    modifier: Modifier = Modifier,
) {
    val shortEdge = minOf(settings.width, settings.height)
    val aspectLabels = mapOf(
        OutputAspect.PORTRAIT to stringResource(R.string.aspect_portrait),
        OutputAspect.LANDSCAPE to stringResource(R.string.aspect_landscape),
        OutputAspect.SQUARE to stringResource(R.string.aspect_square),
    )
    val framingLabels = mapOf(
        FramingMode.CROP to stringResource(R.string.framing_crop),
        FramingMode.FIT to stringResource(R.string.framing_fit),
        FramingMode.FILL to stringResource(R.string.framing_fill),
    )
    val fpsLabels = FRAME_RATES.associateWith { fps -> stringResource(R.string.settings_fps_value, fps) }
    StudioPanel(modifier.fillMaxWidth()) {
        SetupChoices(
            help = stringResource(R.string.setup_canvas_help),
            choices = OutputAspect.entries,
            selected = settings.aspect,
            label = aspectLabels::getValue,
            transform = { aspect -> { it.withCanvas(canvasSize(aspect, shortEdge)) } },
            premium = premium,
            callbacks = callbacks,
            onPremium = callbacks::openPremium,
        )
        SetupChoices(
            help = stringResource(R.string.setup_resolution_help),
            choices = RESOLUTION_SHORT_EDGES,
            selected = shortEdge,
            label = { edge -> "${edge}p" },
            transform = { edge -> { it.withCanvas(canvasSize(it.aspect, edge)) } },
            premium = premium,
            callbacks = callbacks,
            onPremium = callbacks::openPremium,
        )
        SetupChoices(
            help = stringResource(R.string.setup_frame_rate_help),
            choices = FRAME_RATES,
            selected = settings.fps,
            label = fpsLabels::getValue,
            transform = { fps -> { it.copy(fps = fps) } },
            premium = premium,
            callbacks = callbacks,
            onPremium = callbacks::openPremium,
        )
        SetupChoices(
            help = stringResource(R.string.setup_framing_help),
            choices = FramingMode.entries,
            selected = settings.framing,
            label = framingLabels::getValue,
            transform = { framing -> { it.copy(framing = framing) } },
            premium = premium,
            callbacks = callbacks,
            onPremium = callbacks::openPremium,
        )
        SetupChoices(
            help = stringResource(R.string.setup_video_length_help),
            choices = VIDEO_LENGTHS_MS,
            selected = settings.outputDurationMs,
            label = Long::formatShortDuration,
            transform = { length -> { it.copy(outputDurationMs = length) } },
            premium = premium,
            callbacks = callbacks,
            onPremium = callbacks::openPremium,
        )
        if (mode == SourceMode.CAMERA) {
            SetupChoices(
                help = stringResource(R.string.setup_capture_duration_help),
                choices = CAPTURE_LENGTHS_MS,
                selected = settings.captureDurationMs,
                label = Long::formatCaptureDuration,
                transform = { length -> { it.copy(captureDurationMs = length) } },
                premium = premium,
                callbacks = callbacks,
                onPremium = callbacks::openPremium,
            )
        }
        if (!premium) {
            TextButton(onClick = callbacks::openPremium) { Text(stringResource(R.string.premium_label)) }
        }
    }
}

/**
 * One row of single-select tabs under its help line. Premium-only values are marked for a free
 * user, and picking one opens Premium.
 */
@Composable
private fun <T> SetupChoices(
    help: String,
    choices: List<T>,
    selected: T,
    label: (T) -> String,
    transform: (T) -> (OutputSettings) -> OutputSettings,
    premium: Boolean,
    callbacks: ConfigurationCallbacks,
    onPremium: () -> Unit,
) {
    Text(help, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        choices.forEach { choice ->
            val locked = !premium && isPremiumOnly(transform(choice))
            NeonActiveTab(
                label = if (locked) "${label(choice)} · Premium" else label(choice),
                selected = choice == selected,
                onClick = { chooseSetting(premium, callbacks, onPremium, transform(choice)) },
            )
        }
    }
}
