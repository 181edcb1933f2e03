/*
 * Renders the export progress screen from an ExportUiState: a spinner while Loading, otherwise a
 * panel describing one export job. ExportScreen owns the scrolling layout and the optional
 * notification notice. JobContent turns the job's progress, size estimate and ExportState into
 * text and buttons. ReturnToDraftButton is reused by the failed, cancelled, interrupted and
 * SUCCEEDED_EDITING states. All actions go up through the onCancel and onReturnToDraft callbacks,
 * and the scroll position is the only state the screen remembers.
 */
package com.solvivio.sixtyx.ui.export

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.solvivio.sixtyx.data.ExportState
import com.solvivio.sixtyx.ui.theme.StudioHeading
import com.solvivio.sixtyx.ui.theme.StudioPanel
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Callers that omit onReturnToDraft get an empty lambda, so the return buttons in ending states do
 * nothing unless it is supplied.
 */
@Composable
fun ExportScreen(
    state: ExportUiState,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
    onReturnToDraft: () -> Unit = {},
    notificationWarning: Boolean = false,
) {
    // Scaffold insets are applied before verticalScroll and the 24dp padding after it, so the
    // inner padding scrolls with the content instead of staying fixed.
    Scaffold(modifier = modifier, containerColor = Color.Transparent) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            StudioHeading("Processing", "RENDERING YOUR TIMELAPSE")
            // The notice is informational only and does not change which job content is shown
            // below it.
            if (notificationWarning) Text("Notifications are off. Export still runs; progress stays visible in 60x.", color = MaterialTheme.colorScheme.tertiary)
            when (state) {
                ExportUiState.Loading -> CircularProgressIndicator()
                is ExportUiState.Job -> StudioPanel(Modifier.fillMaxWidth()) { JobContent(state, onCancel, onReturnToDraft) }
            }
        }
    }
}

@Composable
private fun JobContent(
    state: ExportUiState.Job,
    onCancel: () -> Unit,
    onReturnToDraft: () -> Unit,
) {
    // Progress is treated as a 0..1 fraction, so 0.456 becomes 46, and an out-of-range 1.2 is
    // clamped to 100 so the label never passes 100%.
    val percent = (state.progress * 100).roundToInt().coerceIn(0, 100)
    // The lambda overload lets the indicator read the current progress when it draws.
    LinearProgressIndicator({ state.progress }, Modifier.fillMaxWidth())
    Text("$percent%", style = MaterialTheme.typography.displayLarge, color = MaterialTheme.colorScheme.primary)
    // Bytes are divided by one million, so 12_345_678 shows as "12.3 MB", and Locale.US keeps the
    // decimal separator a dot on every device.
    Text("Estimated output: ${String.format(Locale.US, "%.1f MB", state.estimatedBytes / 1_000_000.0)}")
    // This hint appears only for queued or running jobs, the same states that get the Cancel
    // button below.
    if (state.state == ExportState.QUEUED || state.state == ExportState.RUNNING) {
        Text("You can leave this screen while 60x keeps working.")
    }
    when (state.state) {
        ExportState.QUEUED, ExportState.RUNNING -> OutlinedButton(onCancel, shape = MaterialTheme.shapes.small) { Text("Cancel") }
        ExportState.FAILED -> {
            Text("Export failed", color = MaterialTheme.colorScheme.error)
            // Any errorCode not listed here, including null, falls back to the generic retry
            // message.
            Text(
                when (state.errorCode) {
                    "INSUFFICIENT_STORAGE" -> "Free some device storage, then try again. Your draft is preserved."
                    "UNSUPPORTED_RESOLUTION" -> "This device cannot encode the selected size. Choose a lower resolution."
                    "UNSUPPORTED_ENCODING_SETTING" -> "Choose a lower frame rate or bitrate supported by this device."
                    "SOURCE_UNREADABLE" -> "A source is no longer accessible. Return to the draft and select it again."
                    "DESTINATION_UNWRITABLE" -> "Check free storage and retry from your draft."
                    else -> "Your draft is preserved. Return to the draft, check the settings, and retry."
                },
            )
            ReturnToDraftButton(onReturnToDraft)
        }
        ExportState.CANCELLED -> {
            Text("Export cancelled")
            ReturnToDraftButton(onReturnToDraft)
        }
        ExportState.INTERRUPTED -> {
            Text("Export interrupted")
            Text("Android stopped the export. Your draft is preserved; reopen it to try again.")
            ReturnToDraftButton(onReturnToDraft)
        }
        ExportState.SUCCEEDED -> {
            Button({}, shape = MaterialTheme.shapes.small) { Text("Exports") }
        }
        // SUCCEEDED_EDITING shows no status text, only the button back to the draft.
        ExportState.SUCCEEDED_EDITING -> ReturnToDraftButton(onReturnToDraft)
    }
}

/**
 * Shared so every ending state offers the same button label, shape and callback.
 */
@Composable private fun ReturnToDraftButton(onReturnToDraft: () -> Unit) {
    OutlinedButton(onReturnToDraft, shape = MaterialTheme.shapes.small) { Text("Return to draft") }
}
