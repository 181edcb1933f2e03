/*
 * Renders a stateless settings screen. Everything it shows comes from SettingsUiState, and every
 * tap is reported through a callback without changing any state here. Five choice groups share one
 * generic chip-row helper, which marks the chip equal to the current value as selected. Below them
 * sit the apply-defaults, premium and about buttons. A tapped chip appears selected only after the
 * caller passes back a state that holds the new value.
 */
package com.solvivio.sixtyx.ui.settings

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.solvivio.sixtyx.R
import com.solvivio.sixtyx.data.OutputResolution
import com.solvivio.sixtyx.domain.FramingMode
import com.solvivio.sixtyx.domain.OutputAspect
import com.solvivio.sixtyx.ui.theme.StudioHeading
import com.solvivio.sixtyx.ui.theme.StudioPanel
import com.solvivio.sixtyx.ui.theme.StudioPrimaryButton
import com.solvivio.sixtyx.ui.theme.ThemeMode

/**
 * Each callback receives the picked value directly. The screen keeps no state of its own beyond
 * scroll positions, so the caller decides whether and when a selection sticks.
 * applyDefaultsEnabled defaults to true, so callers that omit it always get an active apply
 * button.
 */
@Composable
fun SettingsScreen(
    state: SettingsUiState,
    onBack: () -> Unit,
    onThemeSelected: (ThemeMode) -> Unit,
    onDefaultAspectSelected: (OutputAspect) -> Unit,
    onDefaultResolutionSelected: (OutputResolution) -> Unit,
    onDefaultFpsSelected: (Int) -> Unit,
    onDefaultFramingSelected: (FramingMode) -> Unit,
    onApplyDefaults: () -> Unit,
    onPremium: () -> Unit,
    onAbout: () -> Unit,
    modifier: Modifier = Modifier,
    applyDefaultsEnabled: Boolean = true,
) {
    // The container is transparent, so whatever is drawn behind the screen shows through. The
    // Scaffold's padding is applied before verticalScroll and the 20dp padding after it, so the
    // inner 20dp margin scrolls along with the content.
    Scaffold(
        modifier = modifier,
        containerColor = Color.Transparent,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Back only invokes onBack. Navigation is left to the caller.
            TextButton(onClick = onBack) {
                Text(stringResource(R.string.back))
            }
            StudioHeading(
                title = stringResource(R.string.settings_title),
                eyebrow = "STUDIO PREFERENCES",
            )
            // Theme choices come from ThemeMode.entries, so the chip order follows the enum's
            // declaration order.
            SettingChoices(
                title = stringResource(R.string.settings_appearance),
                choices = ThemeMode.entries,
                selected = state.themeMode,
                label = { mode ->
                    stringResource(
                        when (mode) {
                            // This when has no else branch and is used as a value, so adding a
                            // ThemeMode entry fails to compile until it gets a label. The same
                            // holds for the aspect, resolution and framing mappings below.
                            ThemeMode.SYSTEM -> R.string.theme_system
                            ThemeMode.DARK -> R.string.theme_dark
                            ThemeMode.LIGHT -> R.string.theme_light
                        },
                    )
                },
                onSelect = onThemeSelected,
            )
            // This group and the three after it read from state.outputDefaults, so they all
            // reflect the same defaults object.
            SettingChoices(
                title = stringResource(R.string.settings_default_aspect),
                choices = OutputAspect.entries,
                selected = state.outputDefaults.aspect,
                label = { aspect ->
                    stringResource(
                        when (aspect) {
                            OutputAspect.PORTRAIT -> R.string.aspect_portrait
                            OutputAspect.LANDSCAPE -> R.string.aspect_landscape
                            OutputAspect.SQUARE -> R.string.aspect_square
                        },
                    )
                },
                onSelect = onDefaultAspectSelected,
            )
            SettingChoices(
                title = stringResource(R.string.settings_default_resolution),
                choices = OutputResolution.entries,
                selected = state.outputDefaults.resolution,
                label = { resolution ->
                    stringResource(
                        when (resolution) {
                            // Only two resolutions are mapped, matching the two entries this
                            // exhaustive when must cover.
                            OutputResolution.HD_720 -> R.string.resolution_720p
                            OutputResolution.FULL_HD_1080 -> R.string.resolution_1080p
                        },
                    )
                },
                onSelect = onDefaultResolutionSelected,
            )
            // The fps options are a fixed list rather than an enum. If state.outputDefaults.fps
            // holds another value, for example 60, no chip matches and none shows as selected.
            SettingChoices(
                title = stringResource(R.string.settings_default_fps),
                choices = listOf(24, 30),
                selected = state.outputDefaults.fps,
                label = { fps -> stringResource(R.string.settings_fps_value, fps) },
                onSelect = onDefaultFpsSelected,
            )
            SettingChoices(
                title = stringResource(R.string.settings_default_framing),
                choices = FramingMode.entries,
                selected = state.outputDefaults.framing,
                label = { mode ->
                    stringResource(
                        when (mode) {
                            FramingMode.CROP -> R.string.framing_crop
                            FramingMode.FIT -> R.string.framing_fit
                            FramingMode.FILL -> R.string.framing_fill
                        },
                    )
                },
                onSelect = onDefaultFramingSelected,
            )
            // Whether the button is enabled comes only from applyDefaultsEnabled. The current
            // selections do not affect it.
            StudioPrimaryButton(
                text = stringResource(R.string.settings_apply_defaults),
                onClick = onApplyDefaults,
                enabled = applyDefaultsEnabled,
                modifier = Modifier.fillMaxWidth(),
            )
            // The premium and about buttons share the small theme shape and full width so they
            // line up under the primary button.
            OutlinedButton(
                onClick = onPremium,
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.small,
            ) {
                Text(stringResource(R.string.premium_label))
            }
            OutlinedButton(
                onClick = onAbout,
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.small,
            ) {
                Text(stringResource(R.string.about_label))
            }
        }
    }
}

/**
 * Generic over T so that enums and plain Ints can share one layout. Selection relies on equals, so
 * T needs meaningful equality. With an empty choices list, only the title is rendered.
 */
@Composable
private fun <T> SettingChoices(
    title: String,
    choices: List<T>,
    selected: T,
    label: @Composable (T) -> String,
    onSelect: (T) -> Unit,
) {
    StudioPanel(modifier = Modifier.fillMaxWidth()) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        // The row scrolls horizontally, so long translated labels overflow sideways instead of
        // wrapping or clipping.
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Every choice equal to selected is highlighted, so a list with duplicate values would
            // highlight each duplicate. Selected chips use the primary color with onPrimary text.
            choices.forEach { choice ->
                FilterChip(
                    selected = choice == selected,
                    onClick = { onSelect(choice) },
                    label = { Text(label(choice)) },
                    colors = FilterChipDefaults.filterChipColors(
                        selectedContainerColor = MaterialTheme.colorScheme.primary,
                        selectedLabelColor = MaterialTheme.colorScheme.onPrimary,
                    ),
                )
            }
        }
    }
}
