/*
 * Drives MainActivity's camera capture end to end under Robolectric. launch grants permissions,
 * creates the capture service and registers its binder so the activity's bind reaches it. runUntil
 * then steps the main looper task by task and forwards each started-service intent into that same
 * controller. Tests click Compose controls by text or content description and wait on the capture
 * controller's state or on screen text. They then check the foreground notification, the frame
 * files and the active draft's sources. launch must come first, since runUntil and the assertions
 * read service.
 */
package com.solvivio.sixtyx.app

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.camera.view.PreviewView
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.solvivio.sixtyx.SixtyXApplication
import com.solvivio.sixtyx.capture.CameraCaptureService
import com.solvivio.sixtyx.capture.CameraCaptureState
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config

/**
 * Camera capture from the studio of a fresh app (camera mode, 1 min into 5 s: 150 frames), on a
 * phone-sized screen: on Robolectric's 320x470 dp the clipped preview box hides its own buttons.
 */
@Config(qualifiers = "w411dp-h891dp")
@RunWith(AndroidJUnit4::class)
class CaptureJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Getters, not stored values: each read fetches from the application's container at the moment
     * of the call.
     */
    private val app get() = ApplicationProvider.getApplicationContext<SixtyXApplication>()
    private val camera get() = app.container.cameraSessionController
    /**
     * The directory that capturedFrameStore gives for 1; assertFramesAreTheDraftsSourcesInOrder
     * lists its files by name.
     */
    private val frames get() = app.container.capturedFrameStore.directoryFor(1)
    /**
     * Set by launch; runUntil feeds started intents into it, and tests read its shadow for
     * foreground and notification state.
     */
    private lateinit var service: ServiceController<CameraCaptureService>
    private lateinit var activity: Activity
    /**
     * Grows with every forwarded start command across a whole test, so a second capture never
     * reuses a start id.
     */
    private var startId = 0

    // Robolectric neither creates a bound service nor runs a started one: the test hands over both.
    private fun launch(cameraGranted: Boolean = true) {
        // Notifications are granted in every launch; only the camera permission varies between
        // tests.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        if (cameraGranted) shadowOf(app).grantPermissions(Manifest.permission.CAMERA) else shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        // Created before the activity so its binder can be registered; the activity's bindService
        // then gets this instance's binder, and started intents go to the same instance.
        service = Robolectric.buildService(CameraCaptureService::class.java).create()
        val binder = service.get().onBind(Intent(app, CameraCaptureService::class.java))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, CameraCaptureService::class.java), binder)
        // onActivity runs before launch returns, so activity is set for the tests that read it.
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
    }

    /**
     * Runs the main looper one task at a time (its clock moving on to each), delivering each
     * started-service intent before the next task, as the system would, until [condition]. The
     * list holds bindService's intent too (it has no action); the system starts nothing for it.
     */
    private fun runUntil(condition: () -> Boolean) {
        val looper = shadowOf(Looper.getMainLooper())
        // A wall-clock limit of 60 s, separate from the looper's simulated clock that runOneTask
        // moves on.
        val giveUpAt = System.currentTimeMillis() + 60_000
        while (!condition()) {
            check(System.currentTimeMillis() < giveUpAt) { "Timed out in ${camera.state.value}" }
            // At most one recorded intent is handed over per pass, before the next looper task;
            // intents without an action are dropped.
            shadowOf(app).nextStartedService?.takeIf { it.action != null }?.let { service.withIntent(it).startCommand(0, ++startId) }
            // A next task time of zero is read as nothing scheduled, so the thread sleeps 1 ms for
            // work on other threads instead of running a task.
            if (looper.nextScheduledTaskTime == Duration.ZERO) Thread.sleep(1) else looper.runOneTask()
        }
    }

    /**
     * Substring match, so on-screen text such as "12 / 150 frames" satisfies shows("/ 150
     * frames").
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    private fun startAndTakeAFrame() {
        // Either text counts as ready, so the helper also serves a second capture, when the screen
        // still shows the previous stop message.
        runUntil { shows("Camera ready") || shows("Capture stopped after") }
        compose.onNodeWithContentDescription("Start capture").performClick()
        // Returns only once at least one frame is done, so a stop that follows always ends a
        // capture that has frames.
        runUntil { (camera.state.value as? CameraCaptureState.Capturing)?.completedFrames?.let { it > 0 } == true }
    }

    /**
     * Null while the state is anything but Stopped, such as Capturing or Failed, so runUntil {
     * stopped() != null } waits for the end.
     */
    private fun stopped() = (camera.state.value as? CameraCaptureState.Stopped)?.completedFrames

    private fun assertFramesAreTheDraftsSourcesInOrder(count: Int) {
        // The names must be exactly 0.jpg up to count-1.jpg, with no gaps or extras; the listing's
        // order is ignored here, while the sources below are compared in order.
        assertEquals((0 until count).map { "$it.jpg" }.toSet(), frames.list()!!.toSet())
        val sources = runBlocking { app.container.draftRepository.observeActive().first()!!.sources }
        // For a count of 3 the expected list is the file URIs of 0.jpg, 1.jpg and 2.jpg, in that
        // order.
        assertEquals((0 until count).map { Uri.fromFile(File(frames, "$it.jpg")).toString() }, sources.map { it.uri })
    }

    /**
     * Depth-first search that returns this view or its first descendant of the given type, or
     * null.
     */
    private fun View.find(type: Class<out View>): View? = if (type.isInstance(this)) this
        else (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).find(type) } }

    @Test
    fun startRunsInTheForegroundWithProgressAndReviewUsesTheFrames() {
        launch()
        startAndTakeAFrame()
        runUntil { shows("/ 150 frames") && shows(" left") }
        assertEquals("60x camera capture", shadowOf(service.get()).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
        assertFalse(shadowOf(service.get()).isForegroundStopped)
        val notification = { shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(61) }
        // The regex needs a count without a leading zero, so "0 of 150 frames captured" never ends
        // the wait.
        runUntil { notification()?.extras?.getString(Notification.EXTRA_TEXT)?.matches(Regex("[1-9]\\d* of 150 frames captured")) == true }

        runUntil { camera.state.value !is CameraCaptureState.Capturing }
        // Left alone, the capture ends by itself with all 150 frames.
        assertEquals(150, stopped())
        runUntil { shows("Capture stopped after 150 frames") }
        assertTrue(shadowOf(service.get()).isForegroundStopped)
        assertFramesAreTheDraftsSourcesInOrder(150)

        compose.onNodeWithText("Review").performClick()
        runUntil { shows("150 sources") && shows("Create video") }
    }

    @Test
    fun switchedLensCapturesAndStopEndsEarlyFromTheScreenOrTheNotification() {
        launch()
        runUntil { shows("Camera ready") }
        compose.onNodeWithText("Switch").performClick()
        runUntil { shows("Camera ready") }
        // The front lens shows mirrored.
        assertEquals(-1f, activity.window.decorView.find(PreviewView::class.java)!!.scaleX)

        startAndTakeAFrame()
        compose.onNodeWithContentDescription("Stop capture").performClick()
        runUntil { stopped() != null }
        // Kept because the second capture's frames follow on in the same directory, so the check
        // at the end expects first plus the second count.
        val first = stopped()!!
        assertTrue(first in 1 until 150)
        runUntil { shows("Capture stopped after $first frames") }

        startAndTakeAFrame()
        // single fails unless exactly one action is titled Stop; send fires its PendingIntent.
        shadowOf(service.get()).lastForegroundNotification.actions.single { it.title == "Stop" }.actionIntent.send()
        runUntil { stopped() != null }
        assertTrue(stopped()!! in 1 until 150)
        assertTrue(shadowOf(service.get()).isForegroundStopped)
        // stopped() now holds the second capture's count.
        assertFramesAreTheDraftsSourcesInOrder(first + stopped()!!)
    }

    @Test
    fun tooLittleStorageStopsTheCaptureWithItsMessage() {
        // Where the frame directory cannot exist, no space is usable for it.
        frames.parentFile!!.apply { deleteRecursively(); writeText("not a directory") }
        launch()
        runUntil { shows("Camera ready") }
        compose.onNodeWithContentDescription("Start capture").performClick()
        runUntil { camera.state.value is CameraCaptureState.Failed }
        runUntil { shows("Capture stopped: free some storage, then retry.") }
        // The failure comes from an IO thread, so the START intent may still be on its way.
        runUntil { shadowOf(service.get()).isForegroundStopped }
        // The failed start leaves the draft with no sources.
        assertEquals(0, runBlocking { app.container.draftRepository.observeActive().first()!!.sources.size })
    }

    @Test
    fun refusedCameraPermissionShowsThePermissionContent() {
        launch(cameraGranted = false)
        runUntil { shows("Enable the camera when you are ready") }
        compose.onNodeWithText("Enable camera").performClick()
        // The recorded request is answered by calling onRequestPermissionsResult directly with a
        // denial.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        runUntil { shows("Camera access is needed for capture. Photos and Videos remain available.") }
        // After the denial the screen offers the other modes, and Start capture stays disabled.
        compose.onNodeWithContentDescription("Start capture").assertIsNotEnabled()
    }
}
