/*
 * Shows the last step before export: a spinner while loading, a list of problem messages when the
 * plan is invalid, or a summary of output settings when it is ready. The bottom bar holds two
 * actions. One goes back to settings. The other starts export, first asking for notification
 * permission where needed, or it sends the user to Premium when any problem is a premium policy
 * problem. ReadySummary works out the total length from the composition spec and formats
 * durations, sizes and bitrates. Private extensions turn framing modes and plan problems into
 * display text.
 */
package com.solvivio.sixtyx.ui.review

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.solvivio.sixtyx.domain.FramingMode
import com.solvivio.sixtyx.domain.PlanProblem
import com.solvivio.sixtyx.domain.PolicyViolation
import com.solvivio.sixtyx.domain.SourceItem
import com.solvivio.sixtyx.media.CompositionSpecFactory
import com.solvivio.sixtyx.ui.studio.SourceThumbnail
import com.solvivio.sixtyx.ui.theme.StudioHeading
import com.solvivio.sixtyx.ui.theme.StudioPanel
import com.solvivio.sixtyx.ui.theme.StudioPrimaryButton
import java.util.Locale

@Composable
fun ReviewScreen(
    state: ReviewUiState,
    onBack: () -> Unit,
    onCreateVideo: () -> Unit,
    modifier: Modifier = Modifier,
    notificationWarning: Boolean = false,
    onNotificationsDenied: () -> Unit = {},
    exportError: String? = null,
    onPremium: () -> Unit = {},
) {
    val context = LocalContext.current
    // Export goes ahead whether the permission is granted or not. On denial, onNotificationsDenied
    // runs before onCreateVideo, so the caller learns of the denial before export starts.
    val notificationPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (!granted) onNotificationsDenied()
        onCreateVideo()
    }
    // Keyed on every captured value, so the click handler is rebuilt when any of them changes.
    // Without the keys it would keep an old onCreateVideo or warning flag.
    val requestExport = remember(
        context,
        notificationPermission,
        notificationWarning,
        onCreateVideo,
    ) {
        {
            // The prompt is shown only on Android 13 (Tiramisu) and later, while no warning is
            // showing and the permission is not yet granted. Once notificationWarning is true, a
            // click goes straight to export with no new prompt.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                !notificationWarning &&
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS,
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // onCreateVideo is not called here. The launcher callback calls it after the
                // dialog closes, so each click starts export exactly once.
                notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                onCreateVideo()
            }
        }
    }
    Scaffold(
        modifier = modifier,
        bottomBar = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .navigationBarsPadding()
                    .padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                OutlinedButton(
                    onClick = onBack,
                    modifier = Modifier.weight(1f),
                    shape = MaterialTheme.shapes.small,
                ) { Text("Edit settings") }
                // The Premium button replaces "Create video" only in the Invalid state and only
                // when at least one problem is a PremiumPolicy. Any other problems still appear in
                // the panel.
                val premium = state is ReviewUiState.Invalid &&
                    state.problems.any { it is PlanProblem.PremiumPolicy }
                if (premium) {
                    Button(
                        onClick = onPremium,
                        modifier = Modifier.weight(1f),
                        shape = MaterialTheme.shapes.small,
                    ) { Text("See Premium") }
                } else {
                    // Enabled only for Ready, so the button stays visible but disabled while
                    // loading and for invalid plans with no premium problem.
                    StudioPrimaryButton(
                        text = "Create video",
                        onClick = requestExport,
                        modifier = Modifier.weight(1f),
                        enabled = state is ReviewUiState.Ready,
                    )
                }
            }
        },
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
            StudioHeading("Review", "READY FOR THE CUT")
            if (notificationWarning) {
                Text("Notifications are off. Export still runs; progress stays visible in 60x.", color = MaterialTheme.colorScheme.tertiary)
            }
            // A null error shows nothing; any message shows in the error colour above the state
            // content.
            exportError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            when (state) {
                ReviewUiState.Loading -> CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
                is ReviewUiState.Invalid -> {
                    StudioPanel(Modifier.fillMaxWidth()) {
                        InvalidSummary(state.problems, state.sources)
                    }
                }
                is ReviewUiState.Ready -> {
                    StudioPanel(Modifier.fillMaxWidth()) {
                        ReadySummary(state)
                    }
                }
            }
        }
    }
}

@Composable
private fun InvalidSummary(problems: List<PlanProblem>, sources: List<SourceItem>) {
    Text("Resolve these warnings before creating the video:")
    problems.forEach { problem ->
        Text("• ${problem.message(sources)}")
    }
}

@Composable
private fun ReadySummary(state: ReviewUiState.Ready) {
    val plan = state.plan
    val settings = plan.settings
    // Builds the composition spec with a fixed end-card label and sums the durations of its
    // visuals. The total therefore includes the end card when the plan adds one. It is recomputed
    // on every recomposition.
    val totalDurationMs = CompositionSpecFactory.create(
        plan,
        "preview-end-card",
    ).visuals.sumOf { it.durationMs }
    // Saveable, so the encoding-details toggle keeps its state through configuration changes.
    var showEncoding by rememberSaveable { mutableStateOf(false) }
    Text("Framing preview · first source", style = MaterialTheme.typography.titleSmall)
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        // The aspect ratio comes from the output size, so the thumbnail shows the output shape.
        // For example, 1080 × 1920 gives 0.5625. The height is capped at 220 dp.
        SourceThumbnail(
            plan.sources.first(),
            Modifier
                .heightIn(max = 220.dp)
                .aspectRatio(settings.width.toFloat() / settings.height.toFloat())
                .testTag("output-framing-preview"),
            true,
            settings.framing,
        )
    }
    Text(
        "${settings.framing.label()} · ${plan.sources.first().displayName}",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    Text("${formatDuration(totalDurationMs)} total", style = MaterialTheme.typography.titleLarge)
    if (plan.includeEndCard) {
        // The end-card length is the total minus the timelapse length. For example, a total of
        // 63,000 ms with 60,000 ms of output reads "1 min timelapse + 3 s end card".
        Text(
            "${formatDuration(settings.outputDurationMs)} timelapse + " +
                "${formatDuration(totalDurationMs - settings.outputDurationMs)} end card",
            style = MaterialTheme.typography.bodySmall,
        )
        Text("Made with 60x end card", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    // The singular word is used only for exactly one source; zero reads "0 sources".
    Text("${plan.sources.size} ${if (plan.sources.size == 1) "source" else "sources"}")
    Text("${settings.width} × ${settings.height}")
    Text("${settings.fps} FPS")
    Text(if (plan.soundtrackUri == null) "Soundtrack: None" else "Soundtrack: Included")
    // Uses decimal megabytes of 1,000,000 bytes, with Locale.US so the separator is always a
    // point. For example, 12,345,678 bytes shows as "12.3 MB".
    Text("Estimated size: ${"%.1f".format(Locale.US, state.estimatedBytes / 1_000_000.0)} MB")
    TextButton(onClick = { showEncoding = !showEncoding }) {
        Text(if (showEncoding) "Hide encoding details" else "Encoding details")
    }
    if (showEncoding) {
        // Float division keeps fractions, so 8,500,000 shows as 8.5. The audio line below uses
        // integer division, so 128,000 shows as 128 kbps and any fractional kbps is dropped.
        Text("Video bitrate: ${settings.videoBitrate / 1_000_000f} Mbps")
        Text("Keyframe interval: ${settings.keyFrameIntervalSeconds} s")
        Text("Audio bitrate: ${settings.audioBitrate / 1_000} kbps")
    }
}

/**
 * Lowercases the whole enum name, then uppercases only its first character, so any underscores are
 * kept. Locale.ROOT keeps the result the same on every device language.
 */
private fun FramingMode.label(): String =
    name.lowercase(Locale.ROOT).replaceFirstChar { character -> character.uppercase(Locale.ROOT) }

/**
 * Picks the largest unit that divides the value exactly. For example, 120,000 gives "2 min",
 * 90,000 gives "90 s" and 1,500 gives "1500 ms". Zero gives "0 min".
 */
private fun formatDuration(durationMs: Long): String =
    when {
        durationMs % 60_000L == 0L -> "${durationMs / 60_000L} min"
        durationMs % 1_000L == 0L -> "${durationMs / 1_000L} s"
        else -> "$durationMs ms"
    }

/**
 * Fixed problems map to constant text. Problems tied to one source look up its name by sourceId,
 * so the message names the item in question.
 */
private fun PlanProblem.message(sources: List<SourceItem>): String =
    when (this) {
        PlanProblem.AtLeastOneVideo -> "Add at least one video"
        PlanProblem.AtLeastTwoImages -> "Add at least two images"
        PlanProblem.InvalidAudioBitrate -> "Choose a valid audio bitrate"
        PlanProblem.InvalidDimensions -> "Choose even dimensions from 2 to 4096 pixels"
        PlanProblem.InvalidDuration -> "Choose a video length up to 1 hour and no more than 10,000 capture frames"
        PlanProblem.InvalidFrameRate -> "Choose a frame rate from 1 to 120 FPS"
        PlanProblem.InvalidKeyFrameInterval -> "Choose a keyframe interval from 0.1 to 60 seconds"
        PlanProblem.TooManySources -> "Use at most 10,000 sources in one timelapse"
        PlanProblem.InvalidVideoBitrate -> "Choose a valid video bitrate"
        is PlanProblem.InvalidSourceDimensions -> "${nameFor(sources, sourceId)} has invalid dimensions"
        is PlanProblem.InvalidSourceKind -> "${nameFor(sources, sourceId)} does not match this mode. Return to the library to change modes or remove it."
        is PlanProblem.InvalidSourceUri -> "${nameFor(sources, sourceId)} is unavailable"
        is PlanProblem.InvalidVideoDuration -> "${nameFor(sources, sourceId)} has an invalid duration"
        is PlanProblem.PremiumPolicy -> when (val violation = violation) {
            // Premium violations get their own texts. The photo and video limits show the maximum
            // carried by the violation.
            PolicyViolation.PremiumCustomSettingRequired -> "A custom setting requires Premium"
            PolicyViolation.PremiumResolutionRequired -> "This resolution requires Premium"
            is PolicyViolation.TooManyPhotos -> "Free plans support up to ${violation.maximum} photos"
            is PolicyViolation.TooManyVideos -> "Free plans support up to ${violation.maximum} videos"
        }
    }

/**
 * Takes the first source with a matching id and falls back to "This source" when none matches, so
 * the message still reads as a sentence.
 */
private fun nameFor(sources: List<SourceItem>, id: Long): String =
    sources.firstOrNull { it.id == id }?.displayName ?: "This source"
