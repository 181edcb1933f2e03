package com.solvivio.sixtyx.ui.config

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solvivio.sixtyx.domain.OutputSettings
import com.solvivio.sixtyx.ui.theme.NeonActiveTab
import java.util.Locale

/**
 * Capture lengths in hours, minutes and seconds, leaving out zero parts: 5,400,000 ms gives
 * "1 h 30 min" and 45,000 ms gives "45 s".
 */
internal fun Long.formatCaptureDuration(): String {
    val totalSeconds = this / 1_000
    return listOfNotNull(
        (totalSeconds / 3_600).takeIf { it > 0 }?.let { "$it h" },
        (totalSeconds % 3_600 / 60).takeIf { it > 0 }?.let { "$it min" },
        (totalSeconds % 60).takeIf { it > 0 || totalSeconds == 0L }?.let { "$it s" },
    ).joinToString(" ")
}

/**
 * Video lengths and frame intervals: under a minute in seconds, with one decimal only when the
 * value is not whole ("0.4 s", "5 s"); from a minute on in minutes and seconds ("2 min").
 */
internal fun Long.formatShortDuration(): String = when {
    this < 60_000 && this % 1_000 == 0L -> "${this / 1_000} s"
    this < 60_000 -> String.format(Locale.ROOT, "%.1f s", this / 1_000.0)
    this % 60_000 < 1_000 -> "${this / 60_000} min"
    else -> "${this / 60_000} min ${this % 60_000 / 1_000} s"
}

/**
 * The capture and video length shown over the camera preview; each opens a menu of lengths.
 */
@Composable
fun CaptureControls(
    settings: OutputSettings,
    premium: Boolean,
    callbacks: ConfigurationCallbacks,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        DurationMenu(
            title = "Capture",
            selected = settings.captureDurationMs,
            choices = CAPTURE_LENGTHS_MS,
            format = Long::formatCaptureDuration,
            enabled = enabled,
            onSelect = { length ->
                chooseSetting(premium, callbacks, callbacks::openPremium) { it.copy(captureDurationMs = length) }
            },
            premiumOnly = { length -> !premium && isPremiumOnly { it.copy(captureDurationMs = length) } },
        )
        DurationMenu(
            title = "Video",
            selected = settings.outputDurationMs,
            choices = VIDEO_LENGTHS_MS,
            format = Long::formatShortDuration,
            enabled = enabled,
            onSelect = { length ->
                chooseSetting(premium, callbacks, callbacks::openPremium) { it.copy(outputDurationMs = length) }
            },
            premiumOnly = { length -> !premium && isPremiumOnly { it.copy(outputDurationMs = length) } },
        )
    }
}

@Composable
private fun DurationMenu(
    title: String,
    selected: Long,
    choices: List<Long>,
    format: (Long) -> String,
    enabled: Boolean,
    onSelect: (Long) -> Unit,
    premiumOnly: (Long) -> Boolean,
) {
    var expanded by remember { mutableStateOf(false) }
    Box {
        NeonActiveTab("$title ${format(selected)}", false, { expanded = true }, enabled = enabled)
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            choices.forEach { length ->
                DropdownMenuItem(
                    text = { Text(if (premiumOnly(length)) "${format(length)} · Premium" else format(length)) },
                    onClick = {
                        expanded = false
                        onSelect(length)
                    },
                )
            }
        }
    }
}
