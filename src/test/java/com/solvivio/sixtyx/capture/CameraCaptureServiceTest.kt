/*
 * Runs CameraCaptureService under Robolectric. Setup saves a camera draft, starts the service with
 * startIntent and binds to it to get the CameraSessionController. Each test starts a
 * CaptureSchedule on the main dispatcher, then steps the main looper with runUntil until capture
 * leaves Capturing. runUntil also records each new state in states, so the tests can check
 * progress along the way. The checks cover frames on disk, the draft's sources, the foreground
 * notification, stopping from the notification, and failure when storage is unusable.
 */
package com.solvivio.sixtyx.capture

import android.net.Uri
import android.os.Looper
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.solvivio.sixtyx.SixtyXApplication
import com.solvivio.sixtyx.domain.CaptureSchedule
import com.solvivio.sixtyx.domain.DraftSnapshot
import com.solvivio.sixtyx.domain.OutputSettings
import com.solvivio.sixtyx.domain.SourceKind
import com.solvivio.sixtyx.domain.SourceMode
import java.io.File
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(AndroidJUnit4::class)
class CameraCaptureServiceTest {
    private val app = ApplicationProvider.getApplicationContext<SixtyXApplication>()
    /**
     * This list is only filled by runUntil, with consecutive duplicates skipped.
     */
    private val states = mutableListOf<CameraCaptureState>()
    private lateinit var service: ServiceController<CameraCaptureService>
    private lateinit var camera: CameraSessionController

    @Before
    fun bindCameraToCameraDraft() {
        runBlocking {
            // The tests read frames from directoryFor(1), so this draft is expected to get id 1 in
            // a fresh database.
            app.container.draftRepository.saveDraft(
                DraftSnapshot(mode = SourceMode.CAMERA, settings = OutputSettings(), sources = emptyList(), soundtrackUri = null, soundtrackName = null),
            )
        }
        val intent = CameraCaptureService.startIntent(app, 3)
        service = Robolectric.buildService(CameraCaptureService::class.java, intent).create().startCommand(0, 1)
        // The binder returned by onBind is the session controller the tests drive.
        camera = service.get().onBind(intent) as CameraSessionController
        // The provider declines to give a surface, so the preview needs no real Surface under
        // Robolectric.
        camera.setPreviewSurfaceProvider(Preview.SurfaceProvider { it.willNotProvideSurface() })
        // Capture must not start until the controller reports Idle.
        runUntil { camera.state.value == CameraCaptureState.Idle }
    }

    @Test
    fun framesLandInTheDraftDirectoryAndJoinTheDraftInOrder() {
        // This schedule is three frames one second apart, with the interval given in nanoseconds.
        start(CaptureSchedule(3, 1_000_000_000L))
        assertNotNull(shadowOf(service.get()).lastForegroundNotification)
        runUntil { camera.state.value !is CameraCaptureState.Capturing }

        assertEquals(CameraCaptureState.Stopped(3), camera.state.value)
        // At least one recorded Capturing state must show one finished frame and time still
        // remaining.
        assertTrue(states.any { it is CameraCaptureState.Capturing && it.completedFrames == 1 && it.remainingMs > 0 })
        assertTrue(shadowOf(service.get()).isForegroundStopped)
        val directory = app.container.capturedFrameStore.directoryFor(1)
        // Only the three final frame files remain, with no partial files left behind.
        assertEquals(listOf("0.jpg", "1.jpg", "2.jpg"), directory.list()!!.sorted())
        val sources = runBlocking { app.container.draftRepository.observeActive().first()!!.sources }
        // The draft's sources follow the frame index order.
        assertEquals((0..2).map { Uri.fromFile(File(directory, "$it.jpg")).toString() }, sources.map { it.uri })
        assertTrue(sources.all { it.kind == SourceKind.CAPTURED_FRAME })
    }

    @Test
    fun stopFromTheNotificationEndsTheCaptureEarly() {
        // The long interval leaves the capture waiting after its first frame when the stop intent
        // arrives.
        start(CaptureSchedule(5, 60_000_000_000L))
        runUntil { (camera.state.value as? CameraCaptureState.Capturing)?.completedFrames == 1 }
        // Stop arrives as a second start command, which is how the notification's action reaches
        // the service.
        service.withIntent(CameraCaptureService.stopIntent(app)).startCommand(0, 2)
        runUntil { camera.state.value !is CameraCaptureState.Capturing }

        // Stopping keeps the one frame already captured, and the state reports that count.
        assertEquals(CameraCaptureState.Stopped(1), camera.state.value)
        assertEquals(1, runBlocking { app.container.draftRepository.observeActive().first()!!.sources.size })
    }

    @Test
    fun tooLittleStorageStopsWithItsMessage() {
        // Where the frame directory cannot exist, no space is usable for it.
        val base = app.container.capturedFrameStore.directoryFor(1).parentFile!!
        // The frames' parent directory is replaced by a plain file, so the frame directory cannot
        // be created.
        base.deleteRecursively()
        base.writeText("not a directory")
        start(CaptureSchedule(3, 1_000_000_000L))
        runUntil { camera.state.value !is CameraCaptureState.Capturing }

        // Capture fails with insufficient_storage, and no source is added.
        assertEquals(CameraCaptureState.Failed("insufficient_storage"), camera.state.value)
        assertEquals(0, runBlocking { app.container.draftRepository.observeActive().first()!!.sources.size })
    }

    private fun start(schedule: CaptureSchedule) {
        // The start runs on the main dispatcher, so it only moves forward while runUntil steps the
        // main looper.
        CoroutineScope(Dispatchers.Main).launch {
            camera.start(schedule, CameraSelector.LENS_FACING_BACK).getOrThrow()
        }
        // Returns once the state has left Idle, meaning the start has taken effect.
        runUntil { camera.state.value != CameraCaptureState.Idle }
    }

    /** Runs the main looper (and its clock) on while the database answers on its own threads. */
    private fun runUntil(condition: () -> Boolean) {
        // The 20 s limit is real wall-clock time, and the error message includes the state the
        // test got stuck in.
        val giveUpAt = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < giveUpAt) { "Timed out in ${camera.state.value}" }
            // idleFor moves the main looper's clock on by 10 ms and runs any tasks that fall due,
            // so scheduled waits pass without real delay. The sleep gives the database threads
            // real time to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
            if (states.lastOrNull() != camera.state.value) states += camera.state.value
        }
    }
}
