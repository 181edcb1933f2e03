/*
 * Checks which screen MainActivity shows first, based on what an earlier run left in storage. Each
 * test stores its state through launch's seed before the activity starts. It then waits for text
 * that marks a screen: "Review" for the studio, "Estimated output" for export, "Start over" for
 * the result and "Retry recovery" for a recovery that failed. export() writes a render plan and a
 * job row together for one id.
 */
package com.solvivio.sixtyx.app

import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.solvivio.sixtyx.SixtyXApplication
import com.solvivio.sixtyx.data.DISCARDING_EXPORT_ERROR
import com.solvivio.sixtyx.data.ExportJobEntity
import com.solvivio.sixtyx.data.ExportState
import com.solvivio.sixtyx.domain.OutputSettings
import com.solvivio.sixtyx.domain.SourceMode
import com.solvivio.sixtyx.domain.TimelapsePlan
import com.solvivio.sixtyx.ui.theme.PaperMint
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Start-up recovery through MainActivity: each branch decides the first screen. */
@RunWith(AndroidJUnit4::class)
class StartupRecoveryTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<SixtyXApplication>()

    // The seed is what an earlier run of the app left behind; the activity starts after it.
    private fun launch(seed: suspend (SixtyXApplication) -> Unit = {}): ActivityScenario<MainActivity> {
        // runBlocking makes the seed finish before the launch, so start-up reads the seeded state.
        runBlocking { seed(app) }
        return ActivityScenario.launch(MainActivity::class.java)
    }

    /**
     * Every job uses draft 1 and has no partial path, so only the state, the completed path and
     * the error code vary between tests.
     */
    private fun job(id: String, state: ExportState, completedPath: String? = null, errorCode: String? = null) =
        ExportJobEntity(id, 1, state, 0, null, completedPath, errorCode, 1)

    private suspend fun SixtyXApplication.export(job: ExportJobEntity) {
        container.renderPlanStore.write(job.id, TimelapsePlan(1, SourceMode.PHOTOS, OutputSettings(), emptyList(), null, true))
        container.draftRepository.updateExport(job)
    }

    /**
     * substring = true lets the text match inside a longer label.
     */
    private fun waitFor(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun storedThemeAppliesAndNothingPendingOpensTheStudio() {
        val scenario = launch { it.container.preferencesRepository.setThemeMode("LIGHT") }
        waitFor("Review")
        // The status bar colour must equal PaperMint, which shows that the stored "LIGHT" mode was
        // applied at start-up.
        scenario.onActivity { assertEquals(PaperMint.toArgb(), it.window.statusBarColor) }
    }

    @Test
    fun queuedExportReopensTheExportScreen() {
        launch { it.export(job("queued", ExportState.QUEUED)) }
        // A QUEUED job is resumed, so start-up opens the export screen.
        waitFor("Estimated output")
    }

    @Test
    fun exportLeftRunningByAnEarlierProcessIsInterruptedAndTheStudioShows() {
        launch { it.export(job("stale", ExportState.RUNNING)) }
        waitFor("Review")
        // A job still marked RUNNING when a new process starts is changed to INTERRUPTED, and the
        // studio opens instead of the export screen.
        runBlocking { assertEquals(ExportState.INTERRUPTED, app.container.draftRepository.observeExport("stale").first()!!.state) }
    }

    @Test
    fun finishedExportOpensTheResultScreen() {
        launch {
            // The file only needs to exist, since the test checks which screen is chosen and not
            // playback.
            val video = File(it.filesDir, "exports/done.mp4").apply { parentFile!!.mkdirs(); writeText("video") }
            it.export(job("done", ExportState.SUCCEEDED, video.path))
        }
        waitFor("Start over")
    }

    @Test
    fun halfDoneDiscardIsFinishedAndAFailedRecoveryRetries() {
        // A directory where the discard deletes the export's partial file makes the first attempt fail.
        val blocker = File(app.filesDir, "exports/gone.partial.mp4/x")
        launch {
            // Creating x inside it turns gone.partial.mp4 into a non-empty directory, which cannot
            // be deleted the way a file is.
            blocker.mkdirs()
            // The frame directory is created here so the test can later show that the finished
            // discard removed it.
            it.container.capturedFrameStore.ensureDirectoryFor(1)
            // A CANCELLED job carrying DISCARDING_EXPORT_ERROR marks a discard that was started
            // but not completed.
            it.export(job("gone", ExportState.CANCELLED, errorCode = DISCARDING_EXPORT_ERROR))
        }
        waitFor("Retry recovery")
        // The blocker is removed before the retry, so the second attempt can succeed.
        blocker.parentFile!!.deleteRecursively()
        compose.onNodeWithText("Retry recovery").performClick()
        waitFor("Review")
        runBlocking { assertNull(app.container.draftRepository.observeExport("gone").first()) }
        // The retried discard deletes both the job row and the draft's frame directory.
        assertFalse(app.container.capturedFrameStore.directoryFor(1).exists())
    }
}
