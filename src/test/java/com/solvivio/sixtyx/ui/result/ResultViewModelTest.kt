/*
 * Checks ResultViewModel's start-over flow on real Room and a real ExportCoordinator.
 * createAnother discards the finished export, then runs prepareDraft, then the ready callback.
 * Discarding removes the output file, the captured frames (through CapturedFrameCleaner), the
 * export row and the active draft. Each failure leaves its own phase with its own retry:
 * CLEANUP_START_FAILED when the first updateExport fails, CLEANUP_FAILED when the cleaner fails,
 * PREPARATION_FAILED when preparation fails. The view model works on a scope built from job.
 * settle() joins that job's children so assertions see finished work.
 */
package com.solvivio.sixtyx.ui.result

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.solvivio.sixtyx.capture.CapturedFrameCleaner
import com.solvivio.sixtyx.data.DraftRepository
import com.solvivio.sixtyx.data.ExportJobEntity
import com.solvivio.sixtyx.data.ExportState
import com.solvivio.sixtyx.data.RoomDraftRepository
import com.solvivio.sixtyx.data.SixtyXDatabase
import com.solvivio.sixtyx.domain.DraftSnapshot
import com.solvivio.sixtyx.domain.OutputSettings
import com.solvivio.sixtyx.domain.SourceMode
import com.solvivio.sixtyx.media.ExportCoordinator
import com.solvivio.sixtyx.media.Media3Renderer
import com.solvivio.sixtyx.media.OutputPublisher
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** Start over and its retries, on the real Room repository and ExportCoordinator. */
@RunWith(AndroidJUnit4::class)
class ResultViewModelTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val database = Room.inMemoryDatabaseBuilder(context, SixtyXDatabase::class.java).build()
    private val room = RoomDraftRepository(database.draftDao())
    private val job = SupervisorJob()
    private val output = File(context.filesDir, "exports/job-1.mp4")
    private val frames = File(context.filesDir, "frames/1")
    private var cleanerFailures = 0
    private var cleanings = 0
    /**
     * Each call counts itself. While cleanerFailures is positive the call fails and decrements it.
     * After that it deletes the frames folder. For example, cleanerFailures = 2 makes the first
     * two calls fail and the third succeed.
     */
    private val cleaner = CapturedFrameCleaner {
        cleanings++
        if (cleanerFailures-- > 0) Result.failure(IOException("busy")) else Result.success(Unit.also { frames.deleteRecursively() })
    }
    private var preparationFailures = 0
    private var preparations = 0
    private var ready = false

    @Before
    fun seed() = runBlocking {
        // Seeds a sourceless CAMERA draft and a SUCCEEDED job-1 row that points at output. Real
        // output and frame files are written to disk so the discard has something to delete.
        room.saveDraft(DraftSnapshot(mode = SourceMode.CAMERA, settings = OutputSettings(), sources = emptyList(), soundtrackUri = null, soundtrackName = null))
        room.updateExport(ExportJobEntity("job-1", 1, ExportState.SUCCEEDED, 1000, null, output.path, null, 0))
        output.parentFile!!.mkdirs()
        output.writeText("video")
        frames.mkdirs()
        File(frames, "0.jpg").writeText("frame")
    }

    @After
    fun close() = database.close()

    private fun viewModel(drafts: DraftRepository = room) = ResultViewModel(
        coordinator(drafts),
        OutputPublisher(context),
        cleaner,
        "job-1",
        output,
        CoroutineScope(job + Dispatchers.IO),
    )

    /**
     * The spec factory throws, so a test fails if anything on these paths tries to render.
     */
    private fun coordinator(drafts: DraftRepository = room) = ExportCoordinator(
        drafts = drafts,
        renderer = Media3Renderer(context),
        specFactory = { error("not rendered") },
        filesDirectory = context.filesDir,
    )

    /**
     * Counts each preparation and throws IOException while preparationFailures is positive.
     */
    private val prepareDraft: suspend () -> Unit = {
        preparations++
        if (preparationFailures-- > 0) throw IOException("no room")
    }

    private fun settle() = runBlocking { job.children.toList().joinAll() }

    /**
     * Discarded means both files are gone, no row exists for job-1 and there is no active draft.
     */
    private fun assertDiscarded() = runBlocking {
        assertFalse(output.exists())
        assertFalse(frames.exists())
        assertNull(room.observeExport("job-1").first())
        assertNull(room.observeActive().first())
    }

    @Test
    fun startOverDiscardsFramesAndOutputThenPreparesANewDraft() {
        val model = viewModel()
        model.createAnother(prepareDraft) { ready = true }
        settle()

        assertDiscarded()
        assertEquals(1, preparations)
        assertTrue(ready)
        assertEquals(ResultPhase.NAVIGATING, model.uiState.value.phase)
    }

    @Test
    fun failureBeforeTheMarkerKeepsTheResultAndRetryStartsCleanupAgain() {
        var failWrite = true
        // Delegates everything to room but fails the first updateExport once.
        val flaky = object : DraftRepository by room {
            override suspend fun updateExport(job: ExportJobEntity) {
                if (failWrite) { failWrite = false; throw IOException("disk") }
                room.updateExport(job)
            }
        }
        val model = viewModel(flaky)
        model.createAnother(prepareDraft) { ready = true }
        settle()
        // Cleanup never started, so the output is still there and preparation has not run.
        assertEquals(ResultPhase.CLEANUP_START_FAILED, model.uiState.value.phase)
        assertTrue(output.exists())
        assertEquals(0, preparations)

        model.retryStartCleanup(prepareDraft) { ready = true }
        settle()
        assertDiscarded()
        assertTrue(ready)
    }

    @Test
    fun failureAfterTheMarkerIsRetriedByResumingTheDiscard() {
        cleanerFailures = 2
        val model = viewModel()
        model.createAnother(prepareDraft) { ready = true }
        settle()
        assertEquals(ResultPhase.CLEANUP_FAILED, model.uiState.value.phase)

        model.retryCleanup(prepareDraft) { ready = true }
        settle()
        // The second cleaner failure keeps the phase at CLEANUP_FAILED. Preparation still waits
        // for the discard to finish, and the third attempt succeeds.
        assertEquals(ResultPhase.CLEANUP_FAILED, model.uiState.value.phase)
        assertEquals(0, preparations)

        model.retryCleanup(prepareDraft) { ready = true }
        settle()
        assertDiscarded()
        assertTrue(ready)
    }

    @Test
    fun aDiscardLeftHalfDoneIsFinishedAtTheNextStart() {
        // The one cleaner failure leaves the discard half done. A fresh coordinator finishes it
        // from the database through resumePendingDiscards and reports one discard resumed.
        cleanerFailures = 1
        viewModel().createAnother(prepareDraft) {}
        settle()
        assertTrue(output.exists())

        val resumed = runBlocking { coordinator().resumePendingDiscards(cleaner) }

        assertEquals(1, resumed.getOrThrow())
        assertDiscarded()
    }

    @Test
    fun failedPreparationRetriesOnlyThePreparation() {
        preparationFailures = 1
        val model = viewModel()
        model.createAnother(prepareDraft) { ready = true }
        settle()
        assertEquals(ResultPhase.PREPARATION_FAILED, model.uiState.value.phase)
        assertFalse(ready)

        model.retryDraftPreparation(prepareDraft) { ready = true }
        settle()
        // The cleaner ran once and preparation twice, so the retry repeated only the preparation.
        assertEquals(1, cleanings)
        assertEquals(2, preparations)
        assertTrue(ready)
        assertEquals(ResultPhase.NAVIGATING, model.uiState.value.phase)
    }

    @Test
    fun retriesDoNothingOutsideTheirFailure() {
        // With no failure, every retry does nothing, and the phase stays RESULT_AVAILABLE with the
        // output kept.
        val model = viewModel()
        model.retryStartCleanup(prepareDraft) {}
        model.retryCleanup(prepareDraft) {}
        model.retryDraftPreparation(prepareDraft) {}
        settle()

        assertEquals(ResultPhase.RESULT_AVAILABLE, model.uiState.value.phase)
        assertTrue(output.exists())
        assertEquals(0, preparations)
    }
}
