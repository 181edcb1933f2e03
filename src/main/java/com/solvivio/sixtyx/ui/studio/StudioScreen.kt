package com.solvivio.sixtyx.ui.studio

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.solvivio.sixtyx.R
import com.solvivio.sixtyx.capture.permitsDraftMutation
import com.solvivio.sixtyx.domain.CaptureMath
import com.solvivio.sixtyx.domain.Entitlement
import com.solvivio.sixtyx.domain.SourceKind
import com.solvivio.sixtyx.domain.SourceMode
import com.solvivio.sixtyx.ui.camera.CameraPreview
import com.solvivio.sixtyx.ui.camera.TimelapseHelpSheet
import com.solvivio.sixtyx.ui.config.CaptureControls
import com.solvivio.sixtyx.ui.config.ConfigurationCallbacks
import com.solvivio.sixtyx.ui.config.ConfigurationUiEvent
import com.solvivio.sixtyx.ui.config.QuickSetup
import com.solvivio.sixtyx.ui.config.formatShortDuration
import com.solvivio.sixtyx.ui.theme.GrungeIconButton
import com.solvivio.sixtyx.ui.theme.IntervalDial
import com.solvivio.sixtyx.ui.theme.NeonActiveTab
import com.solvivio.sixtyx.ui.theme.SixtyXWordmark
import com.solvivio.sixtyx.ui.theme.StudioGlyph
import com.solvivio.sixtyx.ui.theme.StudioIcon
import com.solvivio.sixtyx.ui.theme.StudioPrimaryButton

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StudioScreen(
    viewModel: StudioViewModel,
    entitlement: Entitlement,
    onReview: () -> Unit,
    onPremium: () -> Unit,
    onSettings: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val state by viewModel.uiState.collectAsState()
    val cameraState by viewModel.cameraState.collectAsState()
    val previewAspectRatio by viewModel.cameraPreviewAspectRatio.collectAsState()
    val premium = entitlement == Entitlement.PREMIUM
    val editable = !state.isBusy && cameraState.permitsDraftMutation
    var showSetup by remember { mutableStateOf(false) }
    var showSources by remember { mutableStateOf(false) }
    var showHelp by remember { mutableStateOf(false) }
    val snackbarHostState = remember { SnackbarHostState() }
    val callbacks = remember(viewModel, onPremium) {
        ConfigurationCallbacks(
            updateSettings = viewModel::updateSettings,
            onEvent = { event ->
                when (event) {
                    ConfigurationUiEvent.OpenPremium -> onPremium()
                }
            },
        )
    }
    // The document pickers give grants that the view model can keep across restarts.
    val importPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris ->
        val kind = if (state.mode == SourceMode.VIDEOS) SourceKind.VIDEO else SourceKind.IMAGE
        viewModel.importSources(uris.map(Uri::toString), kind)
    }
    val soundtrackPicker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri ->
        if (uri != null) viewModel.setSoundtrack(uri.toString(), uri.lastPathSegment.orEmpty())
    }
    // Each message shows once and is consumed when its snackbar is dismissed or times out.
    LaunchedEffect(state.message) {
        val message = state.message ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(message, withDismissAction = true)
        viewModel.consumeMessage()
    }
    // Null while the settings give no valid schedule.
    val intervalMs = runCatching {
        CaptureMath.schedule(
            state.settings.captureDurationMs,
            state.settings.outputDurationMs,
            state.settings.fps,
        ).intervalNanos / 1_000_000
    }.getOrNull()
    val modeTabs: @Composable () -> Unit = {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SourceMode.entries.forEach { mode ->
                NeonActiveTab(
                    label = mode.label,
                    selected = state.mode == mode,
                    onClick = { viewModel.selectMode(mode) },
                    modifier = Modifier.weight(1f),
                    enabled = editable,
                    glyph = when (mode) {
                        SourceMode.CAMERA -> StudioGlyph.CAMERA
                        SourceMode.PHOTOS -> StudioGlyph.LANDSCAPE
                        SourceMode.VIDEOS -> StudioGlyph.PLAY
                    },
                )
            }
        }
    }
    Scaffold(
        modifier = modifier,
        snackbarHost = { SnackbarHost(snackbarHostState) },
        containerColor = Color.Transparent,
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SixtyXWordmark(Modifier.weight(1f), compact = true)
                TextButton(onClick = { showHelp = true }) {
                    Text(stringResource(R.string.timelapse_help_button))
                }
                GrungeIconButton(StudioGlyph.TUNE, "Output settings", { showSetup = true })
                GrungeIconButton(StudioGlyph.SETTINGS, "Settings", onSettings)
            }
            if (state.isBusy) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (state.mode == SourceMode.CAMERA) {
                CameraPreview(
                    state = cameraState,
                    onSurfaceProvider = viewModel::setCameraPreviewSurfaceProvider,
                    onStart = viewModel::startCameraCapture,
                    onStop = viewModel::stopCameraCapture,
                    onSwitch = viewModel::switchCamera,
                    modifier = Modifier.weight(1f),
                    settingsContent = {
                        CaptureControls(state.settings, premium, callbacks, enabled = editable)
                    },
                    modeContent = modeTabs,
                    onLibrary = { showSources = true },
                    libraryThumbnail = state.sources.lastOrNull()?.let { last ->
                        @Composable { SourceThumbnail(last, Modifier.size(40.dp)) }
                    },
                    sideContent = { IntervalDial(intervalMs?.formatShortDuration() ?: "–") },
                    outputSettings = state.settings,
                    previewAspectRatio = previewAspectRatio,
                    captureEnabled = !state.isBusy,
                )
            } else {
                modeTabs()
                val videos = state.mode == SourceMode.VIDEOS
                StudioPrimaryButton(
                    text = if (videos) "Add videos" else "Add photos",
                    onClick = { importPicker.launch(arrayOf(if (videos) "video/*" else "image/*")) },
                    enabled = editable,
                    trailingGlyph = StudioGlyph.LIBRARY,
                )
                SourceList(
                    sources = state.sources,
                    onMove = viewModel::moveSource,
                    onRemove = viewModel::removeSource,
                    onRemoveAll = viewModel::removeAllSources,
                    modifier = Modifier.weight(1f),
                    enabled = editable,
                )
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                StudioIcon(StudioGlyph.MUSIC)
                Text(
                    state.soundtrackName ?: "No soundtrack",
                    Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                TextButton(onClick = { soundtrackPicker.launch(arrayOf("audio/*")) }, enabled = editable) {
                    Text(if (state.soundtrackName == null) "Add soundtrack" else "Change")
                }
                if (state.soundtrackName != null) {
                    TextButton(onClick = viewModel::clearSoundtrack, enabled = editable) { Text("Clear") }
                }
            }
            StudioPrimaryButton(text = "Review", onClick = onReview, trailingGlyph = StudioGlyph.ARROW_RIGHT)
        }
    }
    if (showSetup) {
        ModalBottomSheet(onDismissRequest = { showSetup = false }) {
            QuickSetup(
                settings = state.settings,
                mode = state.mode,
                premium = premium,
                callbacks = callbacks,
                modifier = Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
            )
        }
    }
    if (showSources) {
        ModalBottomSheet(onDismissRequest = { showSources = false }) {
            SourceList(
                sources = state.sources,
                onMove = viewModel::moveSource,
                onRemove = viewModel::removeSource,
                onRemoveAll = viewModel::removeAllSources,
                modifier = Modifier.fillMaxHeight(0.8f).padding(16.dp),
                enabled = editable,
            )
        }
    }
    if (showHelp) TimelapseHelpSheet(onDismiss = { showHelp = false })
}
