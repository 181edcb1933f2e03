/*
 * Runs a timed camera capture as a foreground service that adds each frame to the active draft. A
 * bound client hands in a preview surface, which binds CameraX preview and image-capture use
 * cases. The client then calls start with a schedule, while a separate start intent puts the
 * service in the foreground. A coroutine driven by FrameCaptureScheduler takes each frame. It
 * writes the frame to a partial file, renames it atomically, inspects it and appends it to the
 * draft through the repository. Progress and the final outcome are published on a StateFlow that
 * the binder exposes, and the foreground state is dropped and the service stopped when a capture
 * ends.
 */
package com.solvivio.sixtyx.capture

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleService
import com.solvivio.sixtyx.SixtyXApplication
import com.solvivio.sixtyx.app.MainActivity
import com.solvivio.sixtyx.data.DraftRepository
import com.solvivio.sixtyx.domain.CaptureSchedule
import com.solvivio.sixtyx.domain.DraftSnapshot
import com.solvivio.sixtyx.domain.MediaLimits
import com.solvivio.sixtyx.domain.SourceItem
import com.solvivio.sixtyx.domain.SourceKind
import com.solvivio.sixtyx.domain.SourceMode
import com.solvivio.sixtyx.media.MediaInspector
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

/**
 * The service's fields are changed from serviceScope and from the binder's start, and both of
 * those run on the main dispatcher.
 */
class CameraCaptureService : LifecycleService() {
    /**
     * SupervisorJob keeps a failed preparation or capture child from cancelling the whole scope.
     * Main.immediate keeps the shared fields on the main thread.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * These getters read the application container on every access instead of keeping a reference.
     */
    private val repository: DraftRepository
        get() = (application as SixtyXApplication).container.draftRepository
    private val mediaInspector: MediaInspector
        get() = (application as SixtyXApplication).container.mediaInspector
    private val capturedFrameStore: CapturedFrameStore
        get() = (application as SixtyXApplication).container.capturedFrameStore
    /**
     * CameraX future listeners and takePicture callbacks run on this main executor, so they resume
     * coroutines on the main thread.
     */
    private val cameraExecutor by lazy { ContextCompat.getMainExecutor(this) }
    private val mutableState = MutableStateFlow<CameraCaptureState>(CameraCaptureState.Idle)
    /**
     * Stays null until a bound preview reports its resolution.
     */
    private val mutablePreviewAspectRatio = MutableStateFlow<Float?>(null)
    // Created after the state flows, which the binder exposes as soon as it is constructed.
    private val binder = LocalBinder()

    /**
     * A running capture is detected through this job's isActive and never through the state value.
     */
    private var captureJob: Job? = null
    private var preparationJob: Job? = null
    private var cameraProvider: ProcessCameraProvider? = null
    private var preview: Preview? = null
    private var imageCapture: ImageCapture? = null
    private var lensFacing = CameraSelector.LENS_FACING_BACK
    private var previewSurfaceProvider: Preview.SurfaceProvider? = null
    /**
     * Counts frames committed in the current capture. The notification text and progress bar read
     * it.
     */
    private var completedFrames = 0
    /**
     * Only a true value lets updateNotification post and lets finishForeground call
     * stopForeground.
     */
    private var foregroundStarted = false
    // Set when a capture ends before its start request was delivered, so that request does not
    // leave the service in the foreground with nothing running.
    private var captureEndedBeforeStart = false

    /**
     * LifecycleService requires the super call so that its lifecycle, which the camera binds to,
     * sees the bind.
     */
    override fun onBind(intent: Intent): IBinder {
        super.onBind(intent)
        return binder
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // Only an intent whose component names this exact class in this package is acted on.
        // Anything else stops this start id.
        if (!intent.isExplicitForThisService()) {
            stopSelf(startId)
            return START_NOT_STICKY
        }

        when (intent?.action) {
            ACTION_START -> {
                // The frame count here only feeds the notification. The schedule itself arrives
                // through the binder's start.
                val targetFrames = intent.getIntExtra(EXTRA_TARGET_FRAMES, 0)
                if (targetFrames <= 0) {
                    stopSelf(startId)
                    return START_NOT_STICKY
                }
                // If entering the foreground throws, the failure is published and any running
                // capture is cancelled before the service stops.
                try {
                    beginForeground(targetFrames = targetFrames)
                } catch (error: Exception) {
                    mutableState.value = CameraCaptureState.Failed(cameraErrorCode(error))
                    captureJob?.cancel()
                    finishForeground()
                    stopSelf(startId)
                    return START_NOT_STICKY
                }
                // A capture that failed or finished before this intent arrived set the flag in
                // finishForeground. The foreground just entered is then left again at once.
                if (captureEndedBeforeStart) {
                    captureEndedBeforeStart = false
                    finishForeground()
                    stopSelf(startId)
                    return START_NOT_STICKY
                }
            }
            ACTION_STOP -> {
                // The notification's Stop action arrives here and takes the same path as a binder
                // stop.
                binder.stop()
            }
            else -> {
                stopSelf(startId)
                return START_NOT_STICKY
            }
        }
        return START_NOT_STICKY
    }

    /**
     * Jobs are cancelled before the camera is unbound, so no capture keeps using released use
     * cases while the scope shuts down.
     */
    override fun onDestroy() {
        preparationJob?.cancel()
        captureJob?.cancel()
        cameraProvider?.unbindAll()
        serviceScope.cancel()
        super.onDestroy()
    }

    /**
     * Cancels any earlier preparation so that the latest lens and surface decide what gets bound.
     */
    private fun prepareCamera() {
        preparationJob?.cancel()
        preparationJob = serviceScope.launch {
            // A running capture keeps its Capturing state while the camera rebinds.
            if (captureJob?.isActive != true) {
                mutableState.value = CameraCaptureState.Preparing
            }
            val result = runCatching {
                bindCameraUseCases()
            }
            if (result.isSuccess && captureJob?.isActive != true) {
                mutableState.value = CameraCaptureState.Idle
            }
            // A cancellation from a superseded preparation is not reported as a camera failure.
            result.exceptionOrNull()?.takeIf { it !is CancellationException }?.let { error ->
                mutableState.value = CameraCaptureState.Failed(cameraErrorCode(error))
            }
        }
    }

    private suspend fun bindCameraUseCases() {
        mutablePreviewAspectRatio.value = null
        // The provider is fetched once and then reused on every later bind.
        val provider = cameraProvider ?: awaitCameraProvider().also { cameraProvider = it }

        val newImageCapture = ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
            .build()
        val newPreview = Preview.Builder().build().also { useCase ->
            useCase.setSurfaceProvider(previewSurfaceProvider)
        }
        val selector = CameraSelector.Builder()
            .requireLensFacing(lensFacing)
            .build()

        // Unbinding first releases the use cases of the previous lens before the new ones are
        // bound to this service's lifecycle.
        provider.unbindAll()
        provider.bindToLifecycle(this, selector, newPreview, newImageCapture)
        // The ratio is width over height as shown on screen. For example, a 1920x1080 crop rotated
        // 90 degrees gives 1080/1920 = 0.5625.
        newPreview.resolutionInfo?.let { resolutionInfo ->
            val cropRect = resolutionInfo.cropRect
            val isRotated = resolutionInfo.rotationDegrees % 180 != 0
            mutablePreviewAspectRatio.value = if (isRotated) {
                cropRect.height().toFloat() / cropRect.width().toFloat()
            } else {
                cropRect.width().toFloat() / cropRect.height().toFloat()
            }
        }

        // The fields are replaced only after binding succeeded, so a bind that throws leaves the
        // earlier references in place.
        preview = newPreview
        imageCapture = newImageCapture
    }

    /**
     * Bridges the CameraX provider future into a suspend call.
     */
    private suspend fun awaitCameraProvider(): ProcessCameraProvider = suspendCancellableCoroutine { continuation ->
        val future = ProcessCameraProvider.getInstance(this)
        future.addListener({
            // Any exception from get(), including one from a cancelled future, is handed to the
            // waiting coroutine instead of escaping the listener.
            val result = runCatching { future.get() }
            // A coroutine that was already cancelled is not resumed.
            if (continuation.isActive) {
                continuation.resumeWith(result)
            }
        }, cameraExecutor)
        // Cancelling the waiting coroutine also cancels the provider future.
        continuation.invokeOnCancellation {
            future.cancel(true)
        }
    }

    private suspend fun startCapture(
        schedule: CaptureSchedule,
        requestedLensFacing: Int,
    ): Result<Unit> = runCatching {
        // A schedule needs between 2 and MediaLimits.MAX_SOURCES frames and a positive interval.
        require(schedule.targetFrameCount in 2..MediaLimits.MAX_SOURCES && schedule.intervalNanos > 0) {
            "Invalid capture schedule"
        }
        require(captureJob?.isActive != true) { "A camera capture is already active" }
        // Clears a flag left by an earlier capture so it cannot end the start intent that goes
        // with this one.
        captureEndedBeforeStart = false
        require(previewSurfaceProvider != null) { "Camera preview is not attached" }
        // Rebinds when the lens changed or nothing was prepared yet, and shows Preparing while
        // that happens.
        if (requestedLensFacing != lensFacing || imageCapture == null) {
            lensFacing = requestedLensFacing
            mutableState.value = CameraCaptureState.Preparing
            bindCameraUseCases()
        }
        // Takes the current active draft once. Frames are appended to this draft even if another
        // one becomes active later.
        val draft = requireNotNull(repository.observeActive().first()) { "No active draft" }
        require(draft.mode == SourceMode.CAMERA) { "Active draft is not in Camera mode" }
        // The frames must fit in the draft's remaining source slots.
        require(schedule.targetFrameCount <= MediaLimits.MAX_SOURCES - draft.sources.size) { "Too many captured frames" }
        // Frame file numbering continues past both the draft's source count and any numbered files
        // already in the draft's directory.
        val firstFrameIndex = withContext(Dispatchers.IO) {
            nextCaptureFrameIndex(
                minimumIndex = draft.sources.size,
                existingFileNames = capturedFrameStore
                    .directoryFor(draft.id)
                    .list()
                    ?.asSequence()
                    .orEmpty(),
            )
        }

        completedFrames = 0
        val startElapsedNanos = SystemClock.elapsedRealtimeNanos()
        // The deadline is that of the last frame. With 10 target frames it is computed for index
        // 9, and remainingMs rounds up to whole milliseconds.
        val deadlineElapsedNanos = captureDeadline(
            startedAtNanos = startElapsedNanos,
            index = schedule.targetFrameCount - 1,
            intervalNanos = schedule.intervalNanos,
        )
        mutableState.value = CameraCaptureState.Capturing(
            completedFrames = 0,
            targetFrames = schedule.targetFrameCount,
            nextFrameInMs = 0,
            elapsedMs = 0,
            remainingMs = nanosToMillisecondsCeiling(deadlineElapsedNanos - startElapsedNanos),
        )

        // The result succeeds once the job is launched. Later frame failures reach the caller only
        // through the state.
        captureJob = serviceScope.launch {
            runCapture(schedule, startElapsedNanos, draft, firstFrameIndex, Ref.LongRef())
        }
    }.onFailure { error ->
        if (captureJob?.isActive != true) {
            mutableState.value = CameraCaptureState.Failed(cameraErrorCode(error))
            finishForeground(captureEnded = true)
            stopSelf()
        }
    }

    /**
     * Unlike the binder's start, this does not switch to the main dispatcher first.
     */
    internal suspend fun startCaptureWith(
        schedule: CaptureSchedule,
        lensFacing: Int
    ) = startCapture(schedule, lensFacing)

    private suspend fun runCapture(
        schedule: CaptureSchedule,
        startedAtNanos: Long,
        draft: DraftSnapshot,
        firstFileIndex: Int,
        totalCaptureLatencyNanos: Ref.LongRef
    ) {
        try {
            // The scheduler keeps going only while this capture coroutine is active, so cancelling
            // captureJob ends the frame loop.
            val captureContext = coroutineContext
            FrameCaptureScheduler(
                clock = object : MonotonicClock {
                    override fun nowNanos(): Long = SystemClock.elapsedRealtimeNanos()
                },
                sleeper = AndroidDeadlineSleeper()
            ).run(schedule, { captureContext.isActive }, startedAtNanos) { index ->
                onFrameCaptured(index, draft, firstFileIndex, totalCaptureLatencyNanos, startedAtNanos, schedule)
            }
            // Both a full run and a cancelled run end as Stopped with the number of frames
            // committed.
            mutableState.value = CameraCaptureState.Stopped(completedFrames)
        } catch (cause: CancellationException) {
            mutableState.value = CameraCaptureState.Stopped(completedFrames)
            // Rethrown so the coroutine still completes as cancelled.
            throw cause
        } catch (cause: Throwable) {
            // Failures are reported through the state instead of being rethrown.
            mutableState.value = CameraCaptureState.Failed(cameraErrorCode(cause))
        } finally {
            // Every ending leaves the foreground and stops the service. If the start intent has
            // not arrived yet, the ending is recorded for it instead.
            finishForeground(captureEnded = true)
            stopSelf()
        }
    }

    private suspend fun onFrameCaptured(
        index: Int,
        draft: DraftSnapshot,
        firstFileIndex: Int,
        totalCaptureLatencyNanos: Ref.LongRef,
        startedAtNanos: Long,
        schedule: CaptureSchedule
    ) {
        val captureStartedAtNanos = SystemClock.elapsedRealtimeNanos()
        // The file number is the schedule index shifted by the first free index found in
        // startCapture.
        captureFrame(draft.id, firstFileIndex + index)
        val nowNanos = SystemClock.elapsedRealtimeNanos()
        // addExact throws ArithmeticException on overflow, which cameraErrorCode reports as
        // invalid_capture_schedule. The max with zero keeps a negative span from lowering the
        // total.
        totalCaptureLatencyNanos.element = Math.addExact(
            totalCaptureLatencyNanos.element,
            max(0L, nowNanos - captureStartedAtNanos)
        )
        // The count rises only after the frame was stored and appended to the draft.
        completedFrames++
        val timing = captureProgressTiming(
            startedAtNanos,
            nowNanos,
            totalCaptureLatencyNanos.element,
            completedFrames,
            schedule.targetFrameCount,
            schedule.intervalNanos
        )
        mutableState.value = CameraCaptureState.Capturing(
            completedFrames,
            schedule.targetFrameCount,
            timing.nextFrameInMs,
            timing.elapsedMs,
            timing.remainingMs,
            timing.effectiveIntervalMs,
            timing.intervalOverrunMs
        )
        updateNotification(schedule.targetFrameCount)
    }

    /**
     * Cancelling an active job leaves the state and teardown to runCapture. With no capture
     * running, Stopped is published and the service is torn down here.
     */
    private fun stopCapture() {
        val activeCaptureJob = captureJob
        if (activeCaptureJob?.isActive == true) {
            activeCaptureJob.cancel()
        } else {
            mutableState.value = CameraCaptureState.Stopped(completedFrames)
            finishForeground()
            stopSelf()
        }
    }

    private suspend fun captureFrame(draftId: Long, frameIndex: Int) {
        val frameCapture = requireNotNull(imageCapture) { "Camera is not prepared" }
        val directory = withContext(Dispatchers.IO) {
            capturedFrameStore.ensureDirectoryFor(draftId).also { directory ->
                // At least 32 MiB must stay free before another frame is written.
                if (directory.usableSpace < 32L * 1024 * 1024) {
                    throw InsufficientCaptureStorage()
                }
            }
        }
        val finalDestination = File(directory, "$frameIndex.jpg")
        val partialDestination = File(directory, "$frameIndex.jpg.partial")
        // An existing frame file is never overwritten. The check throws and fails the capture
        // instead.
        check(!finalDestination.exists()) { "Capture frame already exists" }
        // Removes a partial file left by an earlier interrupted attempt before CameraX writes a
        // new one.
        partialDestination.delete()
        var committed = false
        try {
            takePicture(frameCapture, partialDestination)
            withContext(Dispatchers.IO) {
                moveFrameFile(
                    partialFile = partialDestination,
                    finalFile = finalDestination,
                )
            }
            val uri = Uri.fromFile(finalDestination).toString()
            val metadata = mediaInspector.inspect(uri, SourceKind.CAPTURED_FRAME).getOrThrow()
            // NonCancellable lets the repository append and the committed flag finish together,
            // even when the capture is cancelled meanwhile.
            withContext(NonCancellable) {
                repository.appendCapturedFrame(
                    draftId = draftId,
                    source = SourceItem(
                        0L,
                        frameIndex,
                        uri,
                        SourceKind.CAPTURED_FRAME,
                        metadata.displayName,
                        null,
                        metadata.width,
                        metadata.height,
                        metadata.rotationDegrees,
                    ),
                )
                committed = true
            }
        } finally {
            // The partial file is always removed. The final file survives only if the draft now
            // refers to it, so a failed inspect or append leaves no orphan JPEG.
            partialDestination.delete()
            if (!committed) {
                finalDestination.delete()
            }
        }
    }

    /**
     * Suspends until TakePictureCallback resumes or fails the continuation. Cancelling the wait
     * deletes the file being written.
     */
    private suspend fun takePicture(imageCapture: ImageCapture, destination: File) {
        suspendCancellableCoroutine { continuation ->
            val options = ImageCapture.OutputFileOptions.Builder(destination).build()
            imageCapture.takePicture(options, cameraExecutor, TakePictureCallback(continuation, destination))
            continuation.invokeOnCancellation { destination.delete() }
        }
    }

    private fun beginForeground(targetFrames: Int) {
        createNotificationChannel()
        // The flag is set before startForeground, so a throwing startForeground still lets
        // finishForeground call stopForeground.
        foregroundStarted = true
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            captureNotification(targetFrames),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
            } else {
                0
            },
        )
    }

    private fun updateNotification(targetFrames: Int) {
        if (!foregroundStarted) return
        getSystemService(NotificationManager::class.java)!!.notify(
            NOTIFICATION_ID,
            captureNotification(targetFrames),
        )
    }

    /**
     * With no foreground started, an ending capture only sets captureEndedBeforeStart for the
     * start intent that may still come.
     */
    private fun finishForeground(captureEnded: Boolean = false) {
        if (!foregroundStarted) {
            if (captureEnded) captureEndedBeforeStart = true
            return
        }
        foregroundStarted = false
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    private fun createNotificationChannel() {
        // This runs on every start. Creating a channel with an id that already exists does not add
        // a second channel.
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Camera captures", NotificationManager.IMPORTANCE_LOW),
        )
    }

    /**
     * Tapping opens MainActivity. The Stop action sends stopIntent back through onStartCommand,
     * and the progress bar shows completedFrames out of targetFrames.
     */
    private fun captureNotification(targetFrames: Int): Notification = NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.ic_menu_camera)
        .setContentTitle("60x camera capture")
        .setContentText("$completedFrames of $targetFrames frames captured")
        .setContentIntent(
            PendingIntent.getActivity(
                this,
                0,
                Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            ),
        )
        .addAction(
            0,
            "Stop",
            PendingIntent.getService(
                this,
                0,
                stopIntent(this),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            ),
        )
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setProgress(targetFrames, completedFrames, false)
        .build()

    /**
     * Maps a failure to the code stored in CameraCaptureState.Failed. Any type not listed becomes
     * camera_unavailable.
     */
    private fun cameraErrorCode(error: Throwable): String = when (error) {
        is InsufficientCaptureStorage -> "insufficient_storage"
        is SecurityException -> "camera_permission_denied"
        is ImageCaptureException -> "frame_capture_failed"
        is ArithmeticException -> "invalid_capture_schedule"
        else -> "camera_unavailable"
    }

    private fun Intent?.isExplicitForThisService(): Boolean {
        val component = this?.component ?: return false
        return component.packageName == packageName && component.className == CameraCaptureService::class.java.name
    }

    /**
     * Clients use this in-process binder to drive the service directly. Its flows are read-only
     * views of the service's state.
     */
    inner class LocalBinder : Binder(), CameraSessionController {
        override val state: StateFlow<CameraCaptureState> = mutableState.asStateFlow()
        override val previewAspectRatio: StateFlow<Float?> = mutablePreviewAspectRatio.asStateFlow()

        /**
         * Moves an already bound preview to the new surface. Without a bound preview, a non-null
         * surface starts camera preparation, and a null one only clears the field.
         */
        override fun setPreviewSurfaceProvider(provider: Preview.SurfaceProvider?) {
            previewSurfaceProvider = provider
            val boundPreview = preview
            if (boundPreview != null) {
                boundPreview.setSurfaceProvider(provider)
            } else if (provider != null) {
                prepareCamera()
            }
        }

        /**
         * Moves onto the main dispatcher so that startCapture touches the service fields on the
         * main thread.
         */
        override suspend fun start(
            schedule: CaptureSchedule,
            lensFacing: Int,
        ): Result<Unit> = withContext(Dispatchers.Main.immediate) {
            startCapture(schedule, lensFacing)
        }

        override fun stop() {
            stopCapture()
        }

        /**
         * A lens switch is ignored while a capture runs. Otherwise it flips between back and front
         * and rebinds.
         */
        override fun switchCamera() {
            if (captureJob?.isActive == true) return
            lensFacing = if (lensFacing == CameraSelector.LENS_FACING_BACK) {
                CameraSelector.LENS_FACING_FRONT
            } else {
                CameraSelector.LENS_FACING_BACK
            }
            prepareCamera()
        }
    }

    companion object {
        const val ACTION_START = "com.solvivio.sixtyx.action.START_CAMERA_CAPTURE"
        const val ACTION_STOP = "com.solvivio.sixtyx.action.STOP_CAMERA_CAPTURE"
        const val EXTRA_TARGET_FRAMES = "target_frames"

        private const val CHANNEL_ID = "camera_captures"
        /**
         * The same id is used for startForeground and for every progress update, so updates
         * replace one notification.
         */
        private const val NOTIFICATION_ID = 61

        /**
         * The frame count extra must be positive, or onStartCommand stops without entering the
         * foreground.
         */
        fun startIntent(context: Context, targetFrames: Int) = Intent(context, CameraCaptureService::class.java)
            .setAction(ACTION_START)
            .putExtra(EXTRA_TARGET_FRAMES, targetFrames)

        fun stopIntent(context: Context) = Intent(context, CameraCaptureService::class.java)
            .setAction(ACTION_STOP)
    }
}

/**
 * Matches names such as "12.jpg" and "12.jpg.partial" and captures the digits.
 */
private val CAPTURE_FRAME_FILE = Regex("^(\\d+)\\.jpg(?:\\.partial)?$")

/**
 * Returns one past the larger of the highest numbered frame file and minimumIndex - 1. For
 * example, with minimumIndex 3 and files 0.jpg and 5.jpg.partial, it computes max(2, 5) + 1 = 6.
 * With no files and minimumIndex 0 it returns 0. Digit strings too long for an Int are skipped,
 * and incrementExact throws at Int.MAX_VALUE.
 */
internal fun nextCaptureFrameIndex(
    minimumIndex: Int,
    existingFileNames: Sequence<String>
): Int {
    require(minimumIndex >= 0) { "Minimum frame index must not be negative" }
    val highestExisting = existingFileNames
        .mapNotNull { name ->
            CAPTURE_FRAME_FILE.matchEntire(name)?.groupValues?.get(1)?.toIntOrNull()
        }
        .maxOrNull()
    return Math.incrementExact(maxOf(minimumIndex - 1, highestExisting ?: -1))
}

/**
 * ATOMIC_MOVE makes the finished JPEG appear under its final name in a single step. Files.move
 * throws AtomicMoveNotSupportedException if the file system cannot do that.
 */
internal suspend fun moveFrameFile(partialFile: File, finalFile: File): Path =
    Files.move(partialFile.toPath(), finalFile.toPath(), StandardCopyOption.ATOMIC_MOVE)

/**
 * Completes the continuation from takePicture exactly once, and only while it is still waiting.
 */
class TakePictureCallback internal constructor(
    private val continuation: CancellableContinuation<Unit>,
    private val destination: File
) : ImageCapture.OnImageSavedCallback {
    override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
        if (continuation.isActive) {
            continuation.resume(Unit)
        } else {
            // Nobody is waiting for the picture anymore, so drop the file.
            destination.delete()
        }
    }

    // A capture error fails the waiting coroutine with the ImageCaptureException, which is
    // reported as frame_capture_failed. If no coroutine is waiting any more, the file is deleted.
    override fun onError(exception: ImageCaptureException) {
        if (continuation.isActive) {
            continuation.resumeWithException(exception)
        } else {
            destination.delete()
        }
    }
}
