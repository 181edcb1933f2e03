/*
 * Builds the camera capture screen in Compose: a live preview, its overlays, the record, library
 * and switch controls, and a recording progress panel. CameraPreview owns the camera-permission,
 * notification-permission, surface-provider and lens state. It sends every start request through
 * CameraCaptureVisibilityState and publishes a stable capture callback to the parent while capture
 * is possible. It then hands layout to CameraPermissionContent, which draws the granted or
 * not-granted screen from plain values and lambdas. CameraCaptureVisibilityEffect ties the host
 * lifecycle to stopping capture and to attaching or detaching the preview surface. Private helpers
 * turn capture states and millisecond counts into display text.
 */
package com.solvivio.sixtyx.ui.camera

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.solvivio.sixtyx.R
import com.solvivio.sixtyx.capture.CameraCaptureState
import com.solvivio.sixtyx.domain.FramingMode
import com.solvivio.sixtyx.domain.OutputSettings
import com.solvivio.sixtyx.ui.theme.DeepMint
import com.solvivio.sixtyx.ui.theme.FilmStripMark
import com.solvivio.sixtyx.ui.theme.Mint
import com.solvivio.sixtyx.ui.theme.PaperMint
import com.solvivio.sixtyx.ui.theme.RecordCoral
import com.solvivio.sixtyx.ui.theme.StudioGlyph
import com.solvivio.sixtyx.ui.theme.StudioIcon
import com.solvivio.sixtyx.ui.theme.grungeTexture
import java.util.Locale
import kotlin.math.max

@Composable
fun CameraPreview(
    state: CameraCaptureState,
    onSurfaceProvider: (Preview.SurfaceProvider?) -> Unit,
    onStart: (Int) -> Unit,
    onStop: () -> Unit,
    onSwitch: () -> Unit,
    modifier: Modifier = Modifier,
    settingsContent: @Composable () -> Unit = {},
    modeContent: @Composable () -> Unit = {},
    onLibrary: () -> Unit = {},
    libraryThumbnail: (@Composable () -> Unit)? = null,
    sideContent: @Composable () -> Unit = {},
    onCaptureReady: ((() -> Unit)?) -> Unit = {},
    outputSettings: OutputSettings = OutputSettings(),
    previewAspectRatio: Float? = null,
    captureEnabled: Boolean = true,
    compact: Boolean = false,
) {
    // The context is used for permission checks and as the key that recreates the PreviewView.
    val context = LocalContext.current
    // Checked only when this state is first remembered; after that only the camera launcher result
    // changes it, so a grant made outside the app is not seen until recomposition starts afresh.
    var cameraPermissionGranted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.CAMERA,
            ) == PackageManager.PERMISSION_GRANTED,
        )
    }
    // Becomes true only after a permission request returns not granted, which switches the
    // explanatory text on the enable-camera pane.
    var cameraPermissionDenied by remember { mutableStateOf(false) }
    // Below API 33 there is no runtime POST_NOTIFICATIONS permission, so it counts as granted and
    // requestCapture never launches that request.
    var notificationPermissionGranted by remember {
        mutableStateOf(
            Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS,
                ) == PackageManager.PERMISSION_GRANTED,
        )
    }
    // True only while the preview composable's DisposableEffect is active, which happens only on
    // the permission-granted branch; capture readiness depends on it.
    var previewAttached by remember { mutableStateOf(false) }
    // Set when a start waits on the notification dialog, so the launcher result knows to resume
    // that start.
    var pendingStart by remember { mutableStateOf(false) }
    // Kept so the lifecycle observer can hand the same provider back on ON_START after it was
    // cleared on ON_STOP.
    var previewSurfaceProvider by remember { mutableStateOf<Preview.SurfaceProvider?>(null) }
    // Tracked here rather than asked of the camera: it is passed to onStart and decides whether
    // the preview is mirrored. It only changes through onSwitchCamera.
    var lensFacing by remember { mutableIntStateOf(CameraSelector.LENS_FACING_BACK) }
    // Remembered lambdas and effects read this delegate, so they always call the latest
    // onSurfaceProvider without being rebuilt.
    val onSurfaceProviderState by rememberUpdatedState(onSurfaceProvider)
    // Created once from the first values, with no remember keys; the update call below keeps it
    // current on later compositions.
    val visibilityState = remember {
        CameraCaptureVisibilityState(
            notificationPermissionGranted,
            state,
        )
    }
    // Runs on every recomposition to push the current notification grant and capture state into
    // the shared visibility object.
    visibilityState.update(
        notificationPermissionGranted,
        state,
    )
    // A denial sets the denied flag and leaves the permission false, so the content keeps showing
    // the enable-camera pane with its denial text.
    val cameraPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        cameraPermissionGranted = granted
        cameraPermissionDenied = !granted
    }
    // This callback informs the visibility state of the answer. If a start was pending, it clears
    // the flag and starts capture whatever the answer was.
    val notificationPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        notificationPermissionGranted = granted
        visibilityState.updateNotificationPermission(granted)
        if (pendingStart) {
            pendingStart = false
            // The start goes through the visibility state as a block; lensFacing is read when the
            // block runs, so it uses the lens current at that moment.
            visibilityState.requestCapture {
                onStart(lensFacing)
            }
        }
    }
    // Asks for the notification permission first where needed; the capture starts once it is answered.
    val requestCapture = remember(
        notificationPermission,
        visibilityState,
        onStart,
    ) {
        {
            // notificationPermissionGranted is a state delegate read at call time, so this
            // remembered lambda sees later grants even though that flag is not one of its keys.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !notificationPermissionGranted) {
                pendingStart = true
                notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                visibilityState.requestCapture {
                    onStart(lensFacing)
                }
            }
        }
    }
    // requestCapture is rebuilt whenever its keys change; this state holds the newest instance.
    val requestCaptureState = rememberUpdatedState(requestCapture)
    // Has one identity for the whole composition and always forwards to the latest requestCapture,
    // so the parent can keep the reference it was given.
    val captureCallback = remember { { requestCaptureState.value() } }
    val captureReadyState = rememberUpdatedState(onCaptureReady)
    // Must stay in step with canStart in CameraPermissionContent. Capture is offered only when
    // enabled, permitted, previewing, and Idle, Stopped or Failed, so it is not offered while
    // Preparing or Capturing.
    val captureReady = captureEnabled &&
        cameraPermissionGranted &&
        previewAttached &&
        (
            state == CameraCaptureState.Idle ||
                state is CameraCaptureState.Stopped ||
                state is CameraCaptureState.Failed
            )

    // Keyed on readiness. On each change the old run's onDispose sends null before the new run
    // sends the callback or null. Leaving composition also sends null, so the parent never holds a
    // callback when capture cannot start.
    DisposableEffect(captureReady) {
        captureReadyState.value(if (captureReady) captureCallback else null)
        onDispose { captureReadyState.value(null) }
    }

    // When visible, sends the provider remembered at call time. When hidden, sends null, which
    // detaches the preview surface while the app is in the background.
    val attachPreview = remember(onSurfaceProviderState) {
        { visible: Boolean -> onSurfaceProviderState(if (visible) previewSurfaceProvider else null) }
    }
    // Connects lifecycle events to onStop and to the attachPreview toggle above.
    CameraCaptureVisibilityEffect(
        visibilityState = visibilityState,
        onStop = onStop,
        onPreviewVisibilityChanged = attachPreview,
    )

    // Launches the system CAMERA permission dialog; its result lands in the cameraPermission
    // callback above.
    val onEnableCamera = remember(cameraPermission) {
        { cameraPermission.launch(Manifest.permission.CAMERA) }
    }
    // Flips the local lens first and then calls onSwitch. For example, a back lens becomes FRONT
    // and the next preview update mirrors the view.
    val onSwitchCamera = remember(onSwitch) {
        {
            lensFacing = if (lensFacing == CameraSelector.LENS_FACING_BACK) {
                CameraSelector.LENS_FACING_FRONT
            } else {
                CameraSelector.LENS_FACING_BACK
            }
            onSwitch()
        }
    }
    // This lambda is only invoked by CameraPermissionContent when permission is granted, so the
    // view and its effect exist only then.
    val preview: @Composable () -> Unit = {
        val previewView = remember(context) {
            // One PreviewView per context. COMPATIBLE mode renders through a TextureView, so the
            // view-level scaleX and scaleY set in update change the visible image.
            PreviewView(context).apply {
                implementationMode = PreviewView.ImplementationMode.COMPATIBLE
                scaleType = PreviewView.ScaleType.FILL_CENTER
            }
        }
        DisposableEffect(previewView) {
            // Marks the preview attached and publishes its provider on entering composition. The
            // onDispose block reverses all three, so nothing keeps a provider for a view that is
            // gone.
            previewAttached = true
            previewSurfaceProvider = previewView.surfaceProvider
            onSurfaceProviderState(previewSurfaceProvider)
            onDispose {
                previewAttached = false
                previewSurfaceProvider = null
                onSurfaceProviderState(null)
            }
        }
        AndroidView(
            factory = { previewView },
            modifier = Modifier.fillMaxSize(),
            update = { view ->
                view.scaleType = if (outputSettings.framing == FramingMode.CROP) {
                    PreviewView.ScaleType.FILL_CENTER
                } else {
                    PreviewView.ScaleType.FIT_CENTER
                }
                val outputAspect = outputSettings.width.toFloat() / outputSettings.height
                val sourceAspect = previewAspectRatio ?: outputAspect
                val fillScaleX = if (outputSettings.framing == FramingMode.FILL) {
                    (outputAspect / sourceAspect).coerceAtLeast(1f)
                } else {
                    1f
                }
                val fillScaleY = if (outputSettings.framing == FramingMode.FILL) {
                    (sourceAspect / outputAspect).coerceAtLeast(1f)
                } else {
                    1f
                }
                view.scaleX = (if (lensFacing == CameraSelector.LENS_FACING_FRONT) -1f else 1f) * fillScaleX
                view.scaleY = fillScaleY
            },
        )
    }

    // CameraPermissionContent's onStart is requestCapture, so a tap on record passes through the
    // notification and visibility checks.
    CameraPermissionContent(
        permissionGranted = cameraPermissionGranted,
        permissionDenied = cameraPermissionDenied,
        previewAttached = previewAttached,
        state = state,
        onEnableCamera = onEnableCamera,
        onStart = requestCapture,
        onStop = onStop,
        onSwitch = onSwitchCamera,
        preview = preview,
        modifier = modifier,
        settingsContent = settingsContent,
        modeContent = modeContent,
        onLibrary = onLibrary,
        libraryThumbnail = libraryThumbnail,
        sideContent = sideContent,
        outputAspectRatio = outputSettings.width.toFloat() / outputSettings.height,
        captureEnabled = captureEnabled,
        compact = compact,
    )
}

@Composable
fun CameraPermissionContent(
    permissionGranted: Boolean,
    permissionDenied: Boolean,
    previewAttached: Boolean,
    state: CameraCaptureState,
    onEnableCamera: () -> Unit,
    onStart: () -> Unit,
    onStop: () -> Unit,
    onSwitch: () -> Unit,
    preview: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    settingsContent: @Composable () -> Unit = {},
    modeContent: @Composable () -> Unit = {},
    onLibrary: () -> Unit = {},
    libraryThumbnail: (@Composable () -> Unit)? = null,
    sideContent: @Composable () -> Unit = {},
    outputAspectRatio: Float = 9f / 16f,
    captureEnabled: Boolean = true,
    compact: Boolean = false,
) {
    // Capturing decides the button action, the label and whether side content shows.
    val capturing = state is CameraCaptureState.Capturing
    val captureActionLabel = stringResource(
        if (capturing) {
            R.string.camera_stop_capture_label
        } else {
            R.string.camera_start_capture_label
        },
    )
    // Mirrors captureReady in CameraPreview; change the two together.
    val canStart = captureEnabled &&
        permissionGranted &&
        previewAttached &&
        (
            state == CameraCaptureState.Idle ||
                state is CameraCaptureState.Stopped ||
                state is CameraCaptureState.Failed
            )

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Takes all height left after the controls through weight(1f), so the preview shrinks as
        // settings and mode content grow.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .clip(RoundedCornerShape(4.dp))
                .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(4.dp))
                .background(
                    Brush.verticalGradient(
                        listOf(
                            MaterialTheme.colorScheme.surface,
                            MaterialTheme.colorScheme.background,
                        ),
                    ),
                ),
            contentAlignment = Alignment.Center,
        ) {
            if (permissionGranted) {
                BoxWithConstraints(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    // Fits the output aspect inside the space. For example, 360×500 dp at 0.5625
                    // gives min(360, 281.25) = 281.25 wide and 500 tall.
                    val frameWidth = minOf(maxWidth, maxHeight * outputAspectRatio)
                    Box(
                        modifier = Modifier
                            .width(frameWidth)
                            .height(frameWidth / outputAspectRatio)
                            .clipToBounds()
                            .background(Color.Black),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // Draw order matters: camera image first, then the texture, then the guide
                        // lines and corner marks on top.
                        preview()
                        Box(
                            modifier = Modifier
                                .matchParentSize()
                                .grungeTexture(
                                    PaperMint,
                                    1f,
                                    true,
                                ),
                        )
                        Canvas(modifier = Modifier.fillMaxSize()) {
                            // Draws lines at one third and two thirds of each axis, giving a
                            // rule-of-thirds grid.
                            repeat(2) { index ->
                                val fraction = (index + 1) / 3f
                                drawLine(
                                    Color.White.copy(alpha = 0.14f),
                                    start = Offset(size.width * fraction, 0f),
                                    end = Offset(size.width * fraction, size.height),
                                    strokeWidth = 1.dp.toPx(),
                                )
                                drawLine(
                                    Color.White.copy(alpha = 0.14f),
                                    start = Offset(0f, size.height * fraction),
                                    end = Offset(size.width, size.height * fraction),
                                    strokeWidth = 1.dp.toPx(),
                                )
                            }
                            // Places an L-shaped mark at each of the four corners, inset 12 dp.
                            // Each arm points toward the centre because its sign depends on which
                            // side of the centre the corner lies.
                            val inset = 12.dp.toPx()
                            val armLength = 20.dp.toPx()
                            listOf(inset, size.width - inset).forEach { x ->
                                listOf(inset, size.height - inset).forEach { y ->
                                    val horizontal = if (x < center.x) armLength else -armLength
                                    val vertical = if (y < center.y) armLength else -armLength
                                    drawLine(
                                        Mint,
                                        start = Offset(x, y),
                                        end = Offset(x + horizontal, y),
                                        strokeWidth = 2.dp.toPx(),
                                    )
                                    drawLine(
                                        Mint,
                                        start = Offset(x, y),
                                        end = Offset(x, y + vertical),
                                        strokeWidth = 2.dp.toPx(),
                                    )
                                }
                            }
                        }
                    }
                }
                // Side content is hidden during capture and in compact mode.
                if (!capturing && !compact) {
                    Box(
                        modifier = Modifier
                            .align(Alignment.CenterEnd)
                            .padding(10.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        sideContent()
                    }
                }
                if (state is CameraCaptureState.Capturing) {
                    RecordingStatus(
                        state = state,
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .padding(12.dp),
                    )
                } else {
                    // Compact mode uses shorter wording for Idle and Stopped; every other case
                    // uses statusText.
                    val statusText = if (compact && state == CameraCaptureState.Idle) {
                        "Ready"
                    } else if (compact && state is CameraCaptureState.Stopped) {
                        "${state.completedFrames} frames captured"
                    } else {
                        state.statusText()
                    }
                    Text(
                        text = statusText,
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .padding(12.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(Color.Black.copy(alpha = 0.60f))
                            .padding(10.dp),
                        color = Color.White,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
            } else {
                // Without camera permission this scrollable pane takes the preview area, and its
                // button requests the permission.
                Column(
                    modifier = Modifier
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    FilmStripMark()
                    Text(
                        text = "Time, in motion.",
                        style = MaterialTheme.typography.headlineLarge,
                        textAlign = TextAlign.Center,
                    )
                    Text(
                        text = if (permissionDenied) {
                            "Camera access is needed for capture. Photos and Videos remain available."
                        } else {
                            "Enable the camera when you are ready to capture frames."
                        },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Button(onClick = onEnableCamera, shape = MaterialTheme.shapes.small) {
                        Text("Enable camera")
                    }
                }
            }
            // Settings sit over the preview only when granted and not compact. The matching
            // condition below is its exact complement, so settingsContent is placed exactly once.
            if (permissionGranted && !compact) {
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(8.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    settingsContent()
                }
            }
        }
        if (!permissionGranted || compact) {
            settingsContent()
        }
        modeContent()
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Library access is blocked while a capture is preparing or running.
            IconButton(
                onClick = onLibrary,
                enabled = !capturing && state != CameraCaptureState.Preparing,
            ) {
                if (libraryThumbnail != null) {
                    Box(modifier = Modifier.semantics { contentDescription = "Open library" }) {
                        libraryThumbnail()
                    }
                } else {
                    StudioIcon(StudioGlyph.LIBRARY, contentDescription = "Open library")
                }
            }
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // One button both starts and stops. It stays enabled while capturing, so stop
                // remains reachable even though canStart is false then.
                Button(
                    onClick = if (capturing) onStop else onStart,
                    modifier = Modifier
                        .size(if (compact) 72.dp else 88.dp)
                        .background(
                            Brush.radialGradient(
                                listOf(RecordCoral.copy(alpha = 0.28f), Color.Transparent),
                            ),
                            CircleShape,
                        )
                        .border(
                            2.dp,
                            if (capturing || canStart) PaperMint else MaterialTheme.colorScheme.outlineVariant,
                            CircleShape,
                        )
                        .padding(7.dp)
                        .semantics { contentDescription = captureActionLabel },
                    enabled = capturing || canStart,
                    shape = CircleShape,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = RecordCoral,
                        disabledContainerColor = RecordCoral.copy(alpha = 0.35f),
                    ),
                    contentPadding = PaddingValues(0.dp),
                ) {
                    // While capturing, the white rounded square marks the stop action; otherwise
                    // the coral disc is empty.
                    if (capturing) {
                        Box(
                            modifier = Modifier
                                .size(25.dp)
                                .clip(RoundedCornerShape(5.dp))
                                .background(Color.White),
                        )
                    }
                }
                if (!compact) {
                    Text(
                        text = captureActionLabel,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
            // Switching needs permission and is blocked while preparing or capturing.
            IconButton(
                onClick = onSwitch,
                enabled = permissionGranted && !capturing && state != CameraCaptureState.Preparing,
            ) {
                Text("Switch")
            }
        }
    }
}

@Composable
private fun RecordingStatus(
    state: CameraCaptureState.Capturing,
    modifier: Modifier = Modifier,
) {
    // Scrollable so the panel's lines stay readable when the preview area is short.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(DeepMint.copy(alpha = 0.94f))
            .verticalScroll(rememberScrollState())
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(
                text = "${state.completedFrames} / ${state.targetFrames} frames",
                color = Color.White,
                fontFamily = FontFamily.Monospace,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = "RECORDING",
                color = RecordCoral,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        // max(target, 1) avoids dividing by zero, and the result is clamped. For example, 30 of
        // 120 frames gives 0.25.
        LinearProgressIndicator(
            progress = { (state.completedFrames.toFloat() / max(state.targetFrames, 1)).coerceIn(0f, 1f) },
            modifier = Modifier.fillMaxWidth(),
            color = Mint,
            trackColor = Color.White.copy(alpha = 0.20f),
        )
        Text(
            text = "Elapsed ${state.elapsedMs.asElapsedTime()} · ${state.remainingMs.asCountdownTime()} left",
            color = Color.White,
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            text = "Next frame in ${state.nextFrameInMs.asCountdownTime()}",
            color = Color.White,
            style = MaterialTheme.typography.bodySmall,
        )
        // Shown only for a positive interval, which also keeps the fps division finite. For
        // example, 2500 ms reads "2.50 s/frame · 0.40 fps".
        val acquisitionInterval = state.effectiveIntervalMs?.takeIf { it > 0L }
        if (acquisitionInterval != null) {
            Text(
                text = "${acquisitionInterval.asDecimalSeconds()} s/frame · " +
                    "${(1_000.0 / acquisitionInterval).asDecimal()} fps",
                color = Color.White,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Appears only when frames arrive later than scheduled.
        if (state.intervalOverrunMs > 0L) {
            Text(
                text = "Running ${state.intervalOverrunMs.asDecimalSeconds()} s late per frame",
                color = Color(0xFFFFC5BC),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
internal fun CameraCaptureVisibilityEffect(
    visibilityState: CameraCaptureVisibilityState,
    onStop: () -> Unit,
    onPreviewVisibilityChanged: (Boolean) -> Unit,
    lifecycleOwner: LifecycleOwner = LocalLifecycleOwner.current,
) {
    // Held as updated state so that a new onStop or visibility lambda takes effect without
    // re-registering the observer.
    val stopState = rememberUpdatedState(onStop)
    val previewVisibilityState = rememberUpdatedState(onPreviewVisibilityChanged)
    // Keyed on owner and state object, so the observer is moved if either changes and removed on
    // dispose.
    DisposableEffect(lifecycleOwner, visibilityState) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // ON_START re-sends the stored surface provider through attachPreview.
                Lifecycle.Event.ON_START -> previewVisibilityState.value(true)
                // On ON_STOP, capture stops first, if the visibility state asks for it, and only
                // then is the preview surface detached.
                Lifecycle.Event.ON_STOP -> {
                    if (visibilityState.shouldStopWhenBackgrounded()) {
                        stopState.value()
                    }
                    previewVisibilityState.value(false)
                }
                else -> Unit
            }
        }
        // A lifecycle registry replays events up to its current state for a newly added observer,
        // so an already started owner delivers ON_START at once.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
}

/**
 * Maps each capture state to overlay text. Failed codes that match none of the listed cases get
 * the generic retry message.
 */
private fun CameraCaptureState.statusText(): String = when (this) {
    CameraCaptureState.Idle -> "Camera ready"
    CameraCaptureState.Preparing -> "Preparing camera"
    is CameraCaptureState.Capturing -> "Recording"
    is CameraCaptureState.Stopped -> "Capture stopped after $completedFrames frames"
    is CameraCaptureState.Failed -> when (code) {
        "camera_permission_denied" ->
            "Camera access was denied. Enable it in Android Settings to retry."
        "invalid_capture_schedule" ->
            "Reduce video length or FPS, then retry capture."
        "insufficient_storage" ->
            "Capture stopped: free some storage, then retry. Saved frames are kept."
        else -> "Camera could not capture a frame. Tap record to retry or switch camera. Saved frames are kept."
    }
}

/**
 * Converts milliseconds to seconds with two decimals; for example, 1500 becomes "1.50".
 */
private fun Long.asDecimalSeconds(): String =
    (this / 1_000.0).asDecimal()

/**
 * Locale.US keeps a dot as the decimal separator whatever the device locale.
 */
private fun Double.asDecimal(): String =
    String.format(Locale.US, "%.2f", this)

/**
 * Elapsed time is clamped at zero and floored, so 59999 ms shows "0:59".
 */
private fun Long.asElapsedTime(): String =
    asClockTime(totalSeconds = max(0L, this) / 1_000L)

/**
 * Countdowns round up to whole seconds, so 1001 ms shows "0:02" and 1000 ms shows "0:01"; negative
 * values clamp to "0:00".
 */
private fun Long.asCountdownTime(): String {
    val milliseconds = max(0L, this)
    val roundedSeconds = milliseconds / 1_000L + if (milliseconds % 1_000L == 0L) 0L else 1L
    return asClockTime(roundedSeconds)
}

/**
 * Hours appear only when nonzero. For example, 3725 s gives "1:02:05" and 125 s gives "2:05".
 */
private fun asClockTime(totalSeconds: Long): String {
    val hours = totalSeconds / 3_600L
    val minutes = (totalSeconds % 3_600L) / 60L
    val seconds = totalSeconds % 60L
    return if (hours > 0L) {
        "%d:%02d:%02d".format(Locale.US, hours, minutes, seconds)
    } else {
        "%d:%02d".format(Locale.US, minutes, seconds)
    }
}
