/*
 * Bridges a UI-owned camera preview to a bound capture service whose binder itself implements
 * CameraSessionController. Attaching a surface provider binds the service, and once connected this
 * controller mirrors the service's state and preview aspect ratio into its own flows. start()
 * waits for the connection through a CompletableDeferred, starts the service as a foreground
 * service, then delegates to the binder. A generation counter, bumped by both start and stop, lets
 * a suspended start notice it was superseded. The binding is released when the preview is detached
 * and no capture is running, either at once or when the mirrored state leaves Capturing.
 */
package com.solvivio.sixtyx.capture

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import androidx.camera.core.Preview
import androidx.core.content.ContextCompat
import com.solvivio.sixtyx.domain.CaptureSchedule
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AndroidCameraSessionController(
    context: Context,
) : CameraSessionController {
    private val applicationContext = context.applicationContext
    /**
     * SupervisorJob keeps one failing collector from cancelling the other, and Main.immediate runs
     * the collectors on the main thread without a redispatch when already there.
     */
    private val controllerScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val mutableState = MutableStateFlow<CameraCaptureState>(CameraCaptureState.Idle)
    private val mutablePreviewAspectRatio = MutableStateFlow<Float?>(null)
    override val state: StateFlow<CameraCaptureState> = mutableState.asStateFlow()
    override val previewAspectRatio: StateFlow<Float?> = mutablePreviewAspectRatio.asStateFlow()
    private var serviceController: CameraSessionController? = null
    private var pendingSurfaceProvider: Preview.SurfaceProvider? = null
    /**
     * Set as soon as bindService returns true, before the connection arrives, so a second
     * bindIfNeeded does not issue another bind while waiting.
     */
    private var binding = false
    private var stateCollection: Job? = null
    private var previewCollection: Job? = null

    // Bumped on every start/stop so that an outdated start request can detect it was superseded.
    private var captureRequestGeneration = 0L
    /**
     * Completed with the binder on a valid connection and awaited by start() when nothing is bound
     * yet; it is replaced after every disconnect or release so later waiters get a fresh one.
     */
    private var controllerReady = CompletableDeferred<CameraSessionController>()

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // A binder that does not implement the controller interface is treated as a failure:
            // the service is unbound, state becomes Failed and any waiting start() fails.
            val localBinder = service as? CameraSessionController
            if (localBinder == null) {
                runCatching { applicationContext.unbindService(this) }
                mutableState.value = CameraCaptureState.Failed("service_binding_failed")
                binding = false
                if (!controllerReady.isCompleted) {
                    controllerReady.completeExceptionally(
                        IllegalStateException("Camera service returned an invalid binder"),
                    )
                }
                return
            }
            serviceController = localBinder
            binding = true
            // Forwards a provider attached while the connection was pending, so the preview
            // reaches the service.
            localBinder.setPreviewSurfaceProvider(pendingSurfaceProvider)
            previewCollection?.cancel()
            previewCollection = controllerScope.launch {
                localBinder.previewAspectRatio.collect { mutablePreviewAspectRatio.value = it }
            }
            stateCollection?.cancel()
            stateCollection = controllerScope.launch {
                localBinder.state.collect {
                    mutableState.value = it
                    // With the preview gone, the binding is kept only during capture; the first
                    // emitted state that is not Capturing, such as Idle after capture ends,
                    // releases it.
                    if (pendingSurfaceProvider == null &&
                        it !is CameraCaptureState.Capturing
                    ) releaseBinding()
                }
            }
            if (!controllerReady.isCompleted) controllerReady.complete(localBinder)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            serviceController = null
            binding = false
            stateCollection?.cancel()
            previewCollection?.cancel()
            mutablePreviewAspectRatio.value = null
            // A start() still awaiting this connection fails instead of hanging; a replacement
            // deferred lets a later start() wait for a reconnect instead of reusing the controller
            // that just went away.
            if (!controllerReady.isCompleted) {
                controllerReady.completeExceptionally(IllegalStateException("Camera service disconnected"))
            }
            controllerReady = CompletableDeferred()
            mutableState.value = CameraCaptureState.Failed("service_disconnected")
        }

        override fun onBindingDied(name: ComponentName?) {
            onServiceDisconnected(name)
            // The disconnect handling clears binding first, so this rebind is not skipped by the
            // guard in bindIfNeeded.
            bindIfNeeded()
        }

        override fun onNullBinding(name: ComponentName?) {
            onServiceDisconnected(name)
        }
    }

    override fun setPreviewSurfaceProvider(provider: Preview.SurfaceProvider?) {
        pendingSurfaceProvider = provider
        if (provider != null && serviceController == null) {
            // Shown until the service's own state arrives through the state collector.
            mutableState.value = CameraCaptureState.Preparing
            bindIfNeeded()
        } else {
            serviceController?.setPreviewSurfaceProvider(provider)
            // Detaching the preview mid-capture keeps the binding so capture continues; the state
            // collector releases it later.
            if (provider == null && state.value !is CameraCaptureState.Capturing) {
                releaseBinding()
            }
        }
    }

    override suspend fun start(
        schedule: CaptureSchedule,
        lensFacing: Int,
    ): Result<Unit> = runCatching {
        require(pendingSurfaceProvider != null) { "Camera preview is not attached" }
        // Example: this call takes generation 5 and suspends on the deferred; a stop() meanwhile
        // makes it 6, so the check below returns success without starting the service.
        val requestGeneration = ++captureRequestGeneration
        bindIfNeeded()
        // If the binding is released or fails while waiting, await throws and runCatching turns it
        // into a failed Result.
        val controller = serviceController ?: controllerReady.await()
        if (requestGeneration != captureRequestGeneration) return@runCatching
        ContextCompat.startForegroundService(
            applicationContext,
            CameraCaptureService.startIntent(
                applicationContext,
                schedule.targetFrameCount,
            ),
        )
        val result = controller.start(schedule, lensFacing)
        // A stop() that arrived while the service's start was suspended wins: the capture just
        // started is stopped and success is returned.
        if (requestGeneration != captureRequestGeneration) {
            controller.stop()
            return@runCatching
        }
        // The service is sent its stop intent, then getOrThrow rethrows the error so the caller
        // receives the failure.
        if (result.isFailure)
            applicationContext.startService(
                CameraCaptureService.stopIntent(applicationContext),
            )
        result.getOrThrow()
    }

    override fun stop() {
        // Increments even when nothing is bound, so an in-flight start still sees it was
        // superseded.
        captureRequestGeneration += 1
        serviceController?.stop()
    }

    override fun switchCamera() {
        serviceController?.switchCamera()
    }

    private fun bindIfNeeded() {
        if (binding || serviceController != null) return
        // A deferred failed by an earlier attempt is replaced, so this bind's connection can
        // complete it.
        if (controllerReady.isCompleted) controllerReady = CompletableDeferred()
        binding = applicationContext.bindService(
            Intent(applicationContext, CameraCaptureService::class.java),
            connection,
            Context.BIND_AUTO_CREATE,
        )
        // When bindService returns false, waiters fail and state becomes Failed; a later call may
        // try again.
        if (binding) return
        val failure = IllegalStateException("Camera service binding failed")
        if (!controllerReady.isCompleted) controllerReady.completeExceptionally(failure)
        mutableState.value = CameraCaptureState.Failed("service_binding_failed")
    }

    private fun releaseBinding() {
        // Nothing happens unless a bind is pending or connected.
        if (!binding) return
        stateCollection?.cancel()
        stateCollection = null
        previewCollection?.cancel()
        previewCollection = null
        mutablePreviewAspectRatio.value = null
        serviceController = null
        binding = false
        if (!controllerReady.isCompleted) {
            controllerReady.completeExceptionally(
                IllegalStateException(
                    "Camera preview detached before service connection",
                ),
            )
        }
        controllerReady = CompletableDeferred()
        // unbindService throws when the connection is not registered; that failure is swallowed.
        runCatching { applicationContext.unbindService(connection) }
    }
}
