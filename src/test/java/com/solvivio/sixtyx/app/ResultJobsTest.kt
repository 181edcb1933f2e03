/*
 * Drives MainActivity's result screen under Robolectric against an export that has already
 * finished. Before each test, openTheResult stores a camera draft with two captured frames, a
 * render plan, a real MP4 under filesDir and a SUCCEEDED export job that points at that MP4. It
 * then launches the activity and waits until the result screen shows. The tests press Play, Save,
 * Share, Edit and Start over, then check the intents, the files, the draft and the job row. The
 * compose rule starts no activity of its own, so it attaches to the one that ActivityScenario
 * launches.
 */
package com.solvivio.sixtyx.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.muxer.BufferInfo
import androidx.media3.muxer.Mp4Muxer
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.solvivio.sixtyx.SixtyXApplication
import com.solvivio.sixtyx.data.ExportJobEntity
import com.solvivio.sixtyx.data.ExportState
import com.solvivio.sixtyx.domain.DraftSnapshot
import com.solvivio.sixtyx.domain.OutputSettings
import com.solvivio.sixtyx.domain.SourceItem
import com.solvivio.sixtyx.domain.SourceKind
import com.solvivio.sixtyx.domain.SourceMode
import com.solvivio.sixtyx.domain.TimelapsePlan
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The result screen's jobs, on a finished export of a captured draft, from MainActivity's start. */
@RunWith(AndroidJUnit4::class)
class ResultJobsTest {
    /**
     * An empty rule is needed because openTheResult must store its data before the activity
     * starts, and this rule leaves the launch to ActivityScenario.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Getters look the application up on each access, so every read goes to the same application
     * the activity runs in.
     */
    private val app get() = ApplicationProvider.getApplicationContext<SixtyXApplication>()
    private val drafts get() = app.container.draftRepository
    /**
     * This is the frame directory for draft 1, the directory the start-over test expects to be
     * deleted.
     */
    private val frames get() = app.container.capturedFrameStore.directoryFor(1)
    /**
     * This path matches the completed path stored in the job, and it is the file that Save and
     * Share must reproduce byte for byte.
     */
    private val video get() = File(app.filesDir, "exports/done.mp4")
    /**
     * This is set from onActivity and is needed for the shadow checks on started activities and
     * for searching the view tree.
     */
    private lateinit var activity: Activity

    @Before
    fun openTheResult() {
        runBlocking {
            // Two real files, 0.jpg and 1.jpg, are created in the frame directory, so the draft's
            // sources point at files that exist on disk.
            val sources = (0..1).map { i ->
                val file = File(app.container.capturedFrameStore.ensureDirectoryFor(1), "$i.jpg").apply { writeText("jpg") }
                SourceItem(0, i, Uri.fromFile(file).toString(), SourceKind.CAPTURED_FRAME, "$i.jpg", null, 64, 48, 0)
            }
            // The draft uses number 1, the same number passed to the frame store above.
            drafts.saveDraft(DraftSnapshot(1, SourceMode.CAMERA, OutputSettings(), sources, null, null))
            // The plan is stored under the job id "done", which is the file the start-over test
            // expects to be removed.
            app.container.renderPlanStore.write("done", TimelapsePlan(1, SourceMode.CAMERA, OutputSettings(), sources, null, true))
            // The exports directory must exist before FileOutputStream can create the video inside
            // it.
            video.parentFile!!.mkdirs()
            writeVideo()
            // The job row is written last, once the video it names is complete on disk.
            drafts.updateExport(ExportJobEntity("done", 1, ExportState.SUCCEEDED, 1000, null, video.path, null, 1))
        }
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        // "Start over" only appears on the result screen, so each test begins there.
        waitFor("Start over")
    }

    /** A real MP4 (three H.263 samples) of more than one copy block, so the player can open it. */
    private fun writeVideo() = Mp4Muxer.Builder(FileOutputStream(video)).build().run {
        // The track is a single H.263 video track at 64x48, matching the sources' dimensions.
        val track = addTrack(Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H263).setWidth(64).setHeight(48).build())
        // Each of the three samples holds 4,000 bytes at 0, 40,000 and 80,000 µs, and only the
        // first is flagged as a key frame. Together the samples are 12,000 bytes, which is already
        // more than the 8,192-byte first block the save test waits on.
        repeat(3) { writeSampleData(track, ByteBuffer.wrap(ByteArray(4_000)), BufferInfo(it * 40_000L, 4_000, if (it == 0) C.BUFFER_FLAG_KEY_FRAME else 0)) }
        // The muxer writes the finished file on close, and this must happen before the activity
        // tries to open it.
        close()
    }

    /**
     * Scrolling first means a button below the visible area still receives the click.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * onAllNodes returns an empty list instead of failing when nothing matches, so the wait can
     * keep polling for up to 20 s.
     */
    private fun waitFor(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * This searches the view tree depth-first and returns the first PlayerView it finds, or null
     * if there is none.
     */
    private fun View.playerView(): PlayerView? = this as? PlayerView
        ?: (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).playerView() } }

    @Test
    fun theVideoPlaysInThePlayer() {
        // Waiting for idle lets the composed PlayerView attach before the view tree is searched.
        compose.waitForIdle()
        val player = activity.window.decorView.playerView()!!.player!!
        assertEquals(Uri.fromFile(video), player.currentMediaItem!!.localConfiguration!!.uri)
        assertTrue(player.playWhenReady)
        // A file the player cannot parse shows up as playerError, so the wait ends on either
        // outcome and the next line tells them apart.
        compose.waitUntil(20_000) { player.playbackState == Player.STATE_READY || player.playerError != null }
        assertNull(player.playerError)
    }

    @Test
    fun saveCopiesToThePickedDocumentWithProgressAndACancelledPickerChangesNothing() {
        val shadow = shadowOf(activity)
        click("Save")
        // Reading nextStartedActivityForResult takes the picker intent off the shadow's queue.
        val picker = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
        // The suggested file name ends in the job id.
        assertEquals("60x-done.mp4", picker.intent.getStringExtra(Intent.EXTRA_TITLE))
        // A cancelled result with no data must leave Save enabled and show no "Video saved".
        shadow.receiveResult(picker.intent, Activity.RESULT_CANCELED, null)
        compose.waitForIdle()
        compose.onNodeWithText("Save").assertIsEnabled()
        assertEquals(0, compose.onAllNodes(hasText("Video saved")).fetchSemanticsNodes().size)

        // The document takes the first block, then waits, so the progress is seen mid-copy.
        val uri = Uri.parse("content://documents/picked.mp4")
        // The test holds this latch, and the copy cannot get past its second write until the latch
        // is released.
        val proceed = CountDownLatch(1)
        val document = object : ByteArrayOutputStream() {
            override fun write(b: ByteArray, off: Int, len: Int) {
                // The first write goes through because the stream is empty, and every later write
                // blocks, so exactly one block is in the document while the test checks progress.
                if (size() > 0) proceed.await()
                super.write(b, off, len)
            }
        }
        // With this registration, the content resolver's output stream for uri is this document.
        shadowOf(app.contentResolver).registerOutputStream(uri, document)
        click("Save")
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The expected progress is the first block's share of the file. For example, a 12,800-byte
        // file would give 8,192 / 12,800 = 0.64. The match is exact, so the app must report bytes
        // copied divided by file length.
        val firstBlock = hasProgressBarRangeInfo(ProgressBarRangeInfo(8_192f / video.length(), 0f..1f))
        compose.waitUntil(20_000) { compose.onAllNodes(firstBlock).fetchSemanticsNodes().isNotEmpty() }
        // Save stays disabled while a copy is running.
        compose.onNodeWithText("Save").assertIsNotEnabled()
        // Releasing the latch unblocks the pending write so the copy can finish.
        proceed.countDown()
        waitFor("Video saved")
        assertArrayEquals(video.readBytes(), document.toByteArray())
    }

    @Test
    fun shareOpensTheChooserWithTheVideo() {
        click("Share")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps an ACTION_SEND intent that carries the video as EXTRA_STREAM.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://com.solvivio.sixtyx.fileprovider/exports/done.mp4", stream.toString())
        // Reading the content uri back through the resolver shows that the file provider maps it
        // to the exported file.
        assertArrayEquals(video.readBytes(), app.contentResolver.openInputStream(stream)!!.use { it.readBytes() })
    }

    @Test
    fun editGoesBackToTheStudioWithTheSameDraft() {
        click("Edit")
        // "Review" marks the studio screen.
        waitFor("Review")
        val draft = runBlocking { drafts.observeActive().first()!! }
        assertEquals(listOf("0.jpg", "1.jpg"), draft.sources.map { it.displayName })
        // The job moves to SUCCEEDED_EDITING instead of being removed, and the video stays on
        // disk.
        assertEquals(ExportState.SUCCEEDED_EDITING, runBlocking { drafts.observeExport("done").first()!!.state })
        assertTrue(video.exists())
    }

    @Test
    fun startOverAsksFirstThenDiscardsAndOpensANewDraft() {
        click("Start over")
        // Choosing "Keep current result" dismisses the dialog, and nothing is deleted.
        compose.onNodeWithText("Keep current result").performClick()
        compose.waitForIdle()
        assertTrue(video.exists() && frames.exists())
        click("Start over")
        compose.onNodeWithText("Start a new timelapse?").assertExists()
        compose.onNodeWithText("Continue").performClick()
        waitFor("Review")
        // After Continue, the video, the frame directory and the plan file are all gone.
        assertFalse(video.exists() || frames.exists() || app.container.renderPlanStore.planFile("done").exists())
        runBlocking {
            // The export row is deleted, and the new active draft has no sources.
            assertNull(drafts.observeExport("done").first())
            assertEquals(emptyList<SourceItem>(), drafts.observeActive().first()!!.sources)
        }
    }
}
