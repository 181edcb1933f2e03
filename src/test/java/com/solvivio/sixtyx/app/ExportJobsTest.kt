/*
 * Exercises review and export through MainActivity. Drafts are written straight to the draft
 * repository with real image or MP4 files, the UI is driven by text, and the export service is
 * built by hand from the intent the app recorded. The service then reports through the export
 * coordinator, whose job record the tests poll with runUntil while the main looper is advanced on
 * the test thread. Results are checked in the job record, the partial and completed files, the
 * service's notification and stop-self flag, and on screen. startService has to come after the UI
 * asks for an export, since it takes the next recorded started-service intent.
 */
package com.solvivio.sixtyx.app

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.app.Notification
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.muxer.BufferInfo
import androidx.media3.muxer.Mp4Muxer
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.solvivio.sixtyx.SixtyXApplication
import com.solvivio.sixtyx.data.ExportState
import com.solvivio.sixtyx.domain.DraftSnapshot
import com.solvivio.sixtyx.domain.OutputSettings
import com.solvivio.sixtyx.domain.SourceItem
import com.solvivio.sixtyx.domain.SourceKind
import com.solvivio.sixtyx.domain.SourceMode
import com.solvivio.sixtyx.media.MediaProcessingService
import com.solvivio.sixtyx.stubs.RendererHostStandIn
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Review and export through MainActivity, with the renderer stand-in below Media3Renderer. */
@RunWith(AndroidJUnit4::class)
class ExportJobsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<SixtyXApplication>()
    private val coordinator get() = app.container.exportCoordinator
    /**
     * Set by openReview or by a test's own launch; answerNotifications reads its recorded
     * permission request.
     */
    private lateinit var activity: MainActivity

    // The studio's photos: small real images in filesDir, saved as the active draft.
    private fun saveDraft(vararg names: String) = runBlocking {
        // Sources follow argument order: the first two fields get index + 1 and index, so "a.png",
        // "b.png" give 1, 0 and 2, 1.
        val sources = names.mapIndexed { index, name ->
            val file = File(app.filesDir, "photos/$name").apply { parentFile!!.mkdirs() }
            // A real 64x48 PNG is written, so the export test can later find these exact bytes in
            // the output.
            file.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
            SourceItem(index + 1L, index, Uri.fromFile(file).toString(), SourceKind.IMAGE, name, null, 64, 48, 0)
        }
        app.container.draftRepository.saveDraft(DraftSnapshot(mode = SourceMode.PHOTOS, settings = OutputSettings(), sources = sources, soundtrackUri = null, soundtrackName = null))
    }

    /**
     * The draft is saved before launch, so the studio opens on it and its Review button.
     */
    private fun openReview(vararg names: String) {
        saveDraft(*names)
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        waitFor("Review")
        compose.onNodeWithText("Review").performClick()
        // Edit settings marks that the review screen is showing.
        waitFor("Edit settings")
    }

    /**
     * Exact text match, unlike CaptureJobsTest's substring one, waiting up to 20 s.
     */
    private fun waitFor(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    @Suppress("DEPRECATION")
    private fun answerNotifications(granted: Boolean) {
        val request = shadowOf(activity).lastRequestedPermission
        // Fails unless the last request was for notifications alone.
        assertEquals(listOf(POST_NOTIFICATIONS), request.requestedPermissions.toList())
        // Only an acceptance grants the permission; a denial leaves it ungranted.
        if (granted) shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // The result goes straight to the activity's callback, as the system would deliver it.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))
    }

    // Robolectric only records startForegroundService: the test hands the intent to the service.
    private fun startService(): Pair<ServiceController<MediaProcessingService>, String> {
        // Installed before the service is built, so the render that follows uses it.
        RendererHostStandIn.install(app)
        // nextStartedService takes the oldest recorded intent, which must be the start request
        // that carries the job id.
        val intent = shadowOf(app).nextStartedService
        assertEquals(MediaProcessingService.ACTION_START, intent.action)
        // Start id 1; the cancel test sends its second intent with start id 2.
        val service = Robolectric.buildService(MediaProcessingService::class.java, intent).create().startCommand(0, 1)
        return service to intent.getStringExtra(MediaProcessingService.EXTRA_JOB_ID)!!
    }

    /**
     * The job's current record; !! fails the test if the coordinator has none.
     */
    private fun job(id: String) = runBlocking { coordinator.observe(id).first()!! }

    /** Runs the main looper (and its clock) on while the database and IO answer on their threads. */
    private fun runUntil(step: () -> Unit = { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)) }, condition: () -> Boolean) {
        val giveUpAt = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < giveUpAt) { "Timed out" }
            step()
            // The 2 ms pause lets the database and IO threads answer between steps.
            Thread.sleep(2)
        }
    }

    @Test
    fun reviewShowsProblemsThenAFreeExportRendersWithItsEndCardToTheResult() {
        openReview("a.png")
        // A single photo raises a problem and leaves Create video disabled; saving a second photo
        // then updates the open review.
        waitFor("• Add at least two images")
        compose.onNodeWithText("Create video").assertIsNotEnabled()
        saveDraft("a.png", "b.png")
        waitFor("2 sources")
        // The free tier lists the end card among the sources' extras.
        compose.onNodeWithText("Made with 60x end card").assertExists()

        compose.onNodeWithText("Create video").performClick()
        answerNotifications(granted = true)
        // Cancel shows once the export is queued, before the test has created the service.
        waitFor("Cancel")
        val (service, id) = startService()
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals("60x is rendering your video", notification.extras.getString(Notification.EXTRA_TITLE))
        runUntil { job(id).state == ExportState.SUCCEEDED }
        waitFor("Start over")
        // Notifications were granted, so the notice about them must be absent.
        compose.onNodeWithText("Notifications are off. Export still runs; progress stays visible in 60x.").assertDoesNotExist()

        val done = job(id)
        // Progress counts in permille, so 1000 is complete.
        assertEquals(1000, done.progressPermille)
        assertEquals(coordinator.completedFile(id).absolutePath, done.completedPath)
        // The stand-in appends its inputs in order: the two photos, then the free user's end card.
        val inputs = listOf("photos/a.png", "photos/b.png", "end-card/end-card.png").map { File(app.filesDir, it).readBytes() }
        val video = File(done.completedPath!!).readBytes()
        // The result must have the MP4 "ftyp" box at byte 4 and hold the three inputs back to
        // back; ISO-8859-1 maps every byte to one char, so the byte search can run as a string
        // search.
        assertTrue(String(video, 4, 4, Charsets.US_ASCII) == "ftyp" && String(video, Charsets.ISO_8859_1).contains(String(inputs.reduce(ByteArray::plus), Charsets.ISO_8859_1)))
        // After success the service stops itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun refusedNotificationsStillExportAndAFailureShowsItsCode() {
        openReview("a.png", "b.png")
        compose.onNodeWithText("Create video").performClick()
        answerNotifications(granted = false)
        waitFor("Cancel")
        // A refusal still lets the export go ahead, with this notice on screen.
        compose.onNodeWithText("Notifications are off. Export still runs; progress stays visible in 60x.").assertExists()
        // A source goes away after the export was queued.
        File(app.filesDir, "photos/b.png").delete()
        val (_, id) = startService()
        runUntil { job(id).state == ExportState.FAILED }
        // Deleting b.png after queueing fails the job with this code.
        assertEquals("SOURCE_UNREADABLE", job(id).errorCode)
        waitFor("A source is no longer accessible. Return to the draft and select it again.")
        compose.onNodeWithText("Return to draft").performClick()
        // Return to draft leads back to the photo studio.
        waitFor("Add photos")
    }

    @Test
    fun cancelStopsTheRenderMidway() {
        // Granted beforehand, so the app makes no request, as the null check below shows.
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        openReview("a.png", "b.png", "c.png")
        compose.onNodeWithText("Create video").performClick()
        waitFor("Cancel")
        assertNull(shadowOf(activity).lastRequestedPermission)
        compose.onNodeWithText("Cancel").performClick()
        // The cancel reaches the service once the renderer is writing, one main-looper task at a time.
        val (service, id) = startService()
        // The cancel click was recorded after the start, so it is the next intent.
        val cancel = shadowOf(app).nextStartedService
        assertEquals(MediaProcessingService.ACTION_CANCEL, cancel.action)
        // Running one task at a time stops as soon as the partial file exists, so the cancel lands
        // while the render is writing.
        runUntil({ shadowOf(Looper.getMainLooper()).runOneTask() }) { coordinator.partialFile(id).exists() }
        service.withIntent(cancel).startCommand(0, 2)
        // Both the cancelled state and the service's stopSelf are awaited before the file checks.
        runUntil { job(id).state == ExportState.CANCELLED && shadowOf(service.get()).isStoppedBySelf }
        waitFor("Export cancelled")
        // The cancel removes the partial file and writes no completed one.
        assertFalse(coordinator.partialFile(id).exists())
        assertFalse(coordinator.completedFile(id).exists())
        compose.onNodeWithText("Return to draft").assertExists()
    }

    // A real 176x144 MP4 at 40 frames a second.
    private fun writeClip(name: String, durationMs: Long) = File(app.cacheDir, name).also { file ->
        val muxer = Mp4Muxer.Builder(file.outputStream()).build()
        // A single H.263 track of 176x144.
        val track = muxer.addTrack(Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H263).setWidth(176).setHeight(144).build())
        // One 32-byte sample every 25 ms: 2,000 ms gives 80 samples at 0 to 1,975 ms, each filled
        // with its time as a byte.
        for (timeMs in 0 until durationMs step 25) {
            // Only the first sample is marked as a key frame.
            val flags = if (timeMs == 0L) C.BUFFER_FLAG_KEY_FRAME else 0
            // BufferInfo takes microseconds, hence timeMs * 1000.
            muxer.writeSampleData(track, ByteBuffer.wrap(ByteArray(32) { timeMs.toByte() }), BufferInfo(timeMs * 1000, 32, flags))
        }
        muxer.close()
    }

    @Test
    fun videosImportWithTheirLengthsAndSizesAndExportToTheResult() {
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        waitFor("Help")
        compose.onNodeWithText("Videos").performClick()
        waitFor("Add videos")
        compose.onNodeWithText("Add videos").performClick()
        // Two clips and a file that is not a video come back from the system picker.
        val notVideo = File(app.cacheDir, "notes.mp4").apply { writeText("not a video") }
        val uris = listOf(writeClip("one.mp4", 2_000), writeClip("two.mp4", 3_000), notVideo).map(Uri::fromFile)
        // The first URI seeds the ClipData and the rest are added as items, giving a three-item
        // multi-select result.
        val picked = Intent().apply { clipData = ClipData.newRawUri(null, uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } } }
        // Answers the picker that Add videos started, with RESULT_OK.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, picked)
        // The unreadable file is reported and left out, so only the two clips join the draft.
        waitFor("Could not import notes.mp4")
        compose.onNodeWithContentDescription("Dismiss").performClick()
        val sources = runBlocking { app.container.draftRepository.observeActive().first()!!.sources }
        // The imported durations match the 2,000 and 3,000 ms clips.
        assertEquals(listOf(2_000L, 3_000L), sources.map { it.durationMs })
        assertEquals(listOf(176 to 144, 176 to 144), sources.map { it.width to it.height })

        compose.onNodeWithText("Review").performClick()
        waitFor("2 sources")
        compose.onNodeWithText("Create video").performClick()
        waitFor("Cancel")
        val (_, id) = startService()
        runUntil { job(id).state == ExportState.SUCCEEDED }
        waitFor("Start over")
        // Both clips reached the renderer, in order.
        val video = String(File(job(id).completedPath!!).readBytes(), Charsets.ISO_8859_1)
        // The paths come from the file URIs built above; the two clips' bytes, joined, must appear
        // in the output.
        assertTrue(video.contains(String(File(uris[0].path!!).readBytes() + File(uris[1].path!!).readBytes(), Charsets.ISO_8859_1)))
    }
}
