/*
 * Drives ExportCoordinator against an in-memory Room database and a fake MediaRenderer.
 * enqueue(plan) returns a job id. run(id) renders into a file and records the outcome in the job
 * row, which observe(id) emits. The fake renderer calls the swappable render lambda. Its cancel()
 * completes the cancelled deferred, so a render that awaits that deferred returns only once the
 * coordinator has cancelled the renderer. The tests reach the job's files through the
 * coordinator's planFile, partialFile and completedFile.
 */
package com.solvivio.sixtyx.media

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.solvivio.sixtyx.data.ExportJobEntity
import com.solvivio.sixtyx.data.ExportState
import com.solvivio.sixtyx.data.RoomDraftRepository
import com.solvivio.sixtyx.data.SixtyXDatabase
import com.solvivio.sixtyx.domain.OutputSettings
import com.solvivio.sixtyx.domain.SourceItem
import com.solvivio.sixtyx.domain.SourceKind
import com.solvivio.sixtyx.domain.SourceMode
import com.solvivio.sixtyx.domain.TimelapsePlan
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ExportCoordinatorTest {
    @get:Rule val folder = TemporaryFolder()

    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), SixtyXDatabase::class.java)
        .allowMainThreadQueries().build()
    private val cancelled = CompletableDeferred<Unit>()
    /**
     * By default the render writes "video" to the destination and succeeds. A test can replace
     * this lambda any time before run, because the renderer reads it at each call.
     */
    private var render: suspend (File) -> RenderResult = { RenderResult.Success(it.apply { writeText("video") }) }
    private val renderer = object : MediaRenderer {
        override suspend fun render(spec: CompositionSpec, destination: File, onProgress: (Int) -> Unit) = render(destination)
        override fun cancel() { cancelled.complete(Unit) }
    }
    /**
     * Lazy, because folder.root only exists once the TemporaryFolder rule has set up the folder
     * for the test.
     */
    private val coordinator by lazy {
        ExportCoordinator(RoomDraftRepository(db.draftDao()), renderer, { CompositionSpecFactory.create(it, null) }, folder.root)
    }
    private val plan = TimelapsePlan(1, SourceMode.PHOTOS, OutputSettings(), listOf(image(1), image(2)), null, false)

    private fun image(id: Long) = SourceItem(id, id.toInt(), "file:///$id.jpg", SourceKind.IMAGE, "$id.jpg", null, 640, 480, 0)

    /**
     * Takes the job row's current emission. The !! fails the test if the row is missing.
     */
    private suspend fun job(id: String): ExportJobEntity = coordinator.observe(id).first()!!

    @After fun close() = db.close()

    @Test
    fun successIsRecordedAndTerminalStatesAreNeverOverwritten() = runBlocking {
        val id = coordinator.enqueue(plan)
        coordinator.run(id)
        val done = job(id)
        assertEquals(ExportState.SUCCEEDED, done.state)
        assertEquals(1000, done.progressPermille)
        assertEquals("video", File(done.completedPath!!).readText())
        // Once a job has SUCCEEDED, cancel, interrupt and a second run must leave the whole row
        // equal to what it was.
        coordinator.cancel(id)
        coordinator.interrupt(id)
        coordinator.run(id)
        assertEquals(done, job(id))
    }

    @Test
    fun cancelDuringRenderEndsCancelledAndDropsThePartialFile() = runBlocking {
        // Writes a partial file and then blocks until coordinator.cancel reaches renderer.cancel.
        // If the cancel never got there, this test would hang.
        render = { it.writeText("part"); cancelled.await(); RenderResult.Cancelled }
        val id = coordinator.enqueue(plan)
        val running = launch { coordinator.run(id) }
        // Waits for RUNNING, so the cancel hits a render in progress and not a queued job.
        coordinator.observe(id).first { it?.state == ExportState.RUNNING }
        coordinator.cancel(id)
        running.join()
        assertEquals(ExportState.CANCELLED to "CANCELLED", job(id).let { it.state to it.errorCode })
        assertFalse(coordinator.partialFile(id).exists())
    }

    @Test
    fun cancelledWorkIsRecordedAsInterrupted() = runBlocking {
        // This time the coroutine running the job is cancelled instead of calling
        // coordinator.cancel. The row must end INTERRUPTED, and the renderer must still be told to
        // cancel.
        render = { cancelled.await(); RenderResult.Cancelled }
        val id = coordinator.enqueue(plan)
        val running = launch { coordinator.run(id) }
        coordinator.observe(id).first { it?.state == ExportState.RUNNING }
        running.cancelAndJoin()
        assertEquals(ExportState.INTERRUPTED to "INTERRUPTED", job(id).let { it.state to it.errorCode })
        assertTrue(cancelled.isCompleted)
    }

    @Test
    fun renderFailureKeepsItsCode() = runBlocking {
        // The Failure's code is stored unchanged as the job's errorCode.
        render = { RenderResult.Failure("INSUFFICIENT_STORAGE", null) }
        val id = coordinator.enqueue(plan)
        coordinator.run(id)
        assertEquals(ExportState.FAILED to "INSUFFICIENT_STORAGE", job(id).let { it.state to it.errorCode })
    }

    @Test
    fun unreadablePlanFailsWithPlanInvalid() = runBlocking {
        val id = coordinator.enqueue(plan)
        // The plan is corrupted on disk after enqueue, and run reads it from that file. An
        // unreadable plan ends FAILED with PLAN_INVALID.
        coordinator.planFile(id).writeText("{not a plan")
        coordinator.run(id)
        assertEquals(ExportState.FAILED to "PLAN_INVALID", job(id).let { it.state to it.errorCode })
    }

    @Test
    fun failedMoveToTheCompletedFileFailsTheJob() = runBlocking {
        val id = coordinator.enqueue(plan)
        // A non-empty directory now sits where the completed file belongs, so moving the render
        // there fails. The job ends FAILED and completedPath stays null.
        File(coordinator.completedFile(id), "occupied").apply { parentFile!!.mkdirs() }.writeText("x")
        coordinator.run(id)
        val failed = job(id)
        assertEquals(ExportState.FAILED, failed.state)
        assertEquals(null, failed.completedPath)
    }
}
