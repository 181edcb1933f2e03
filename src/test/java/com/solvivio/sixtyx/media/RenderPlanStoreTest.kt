/*
 * Checks that RenderPlanStore keeps one plan file per job id under its folder. read gives back an
 * equal TimelapsePlan, and jobIds lists the stored ids. Unreadable content raises
 * RenderPlanFormatException, and delete can be repeated.
 */
package com.solvivio.sixtyx.media

import com.solvivio.sixtyx.domain.FramingMode
import com.solvivio.sixtyx.domain.OutputAspect
import com.solvivio.sixtyx.domain.OutputSettings
import com.solvivio.sixtyx.domain.SourceItem
import com.solvivio.sixtyx.domain.SourceKind
import com.solvivio.sixtyx.domain.SourceMode
import com.solvivio.sixtyx.domain.TimelapsePlan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class RenderPlanStoreTest {
    @get:Rule val folder = TemporaryFolder()

    @Test
    fun planRoundTripsAndBadContentIsAFormatError() {
        val store = RenderPlanStore(folder.root.resolve("plans"))
        val plan = TimelapsePlan(
            draftId = 7,
            mode = SourceMode.VIDEOS,
            settings = OutputSettings(OutputAspect.LANDSCAPE, 1920, 1080, 60, 12_000_000, 0.5f, 90_000, 3_600_000, FramingMode.CROP, 96_000),
            sources = listOf(
                SourceItem(3, 0, "content://media/a \"b\".mp4", SourceKind.VIDEO, "a \"b\".mp4", 12_345, 1920, 1080, 90),
                SourceItem(4, 1, "file:///c.mp4", SourceKind.VIDEO, "c.mp4", null, null, null, null),
            ),
            soundtrackUri = "content://audio/1",
            includeEndCard = true,
        )
        store.write("job-1", plan)
        store.write("job-2", plan.copy(soundtrackUri = null, includeEndCard = false))
        assertEquals(plan, store.read("job-1"))
        assertEquals(plan.copy(soundtrackUri = null, includeEndCard = false), store.read("job-2"))
        assertEquals(listOf("job-1", "job-2"), store.jobIds())

        // An unknown mode value with the other fields missing must raise
        // RenderPlanFormatException, not some other exception.
        store.planFile("job-2").writeText("""{"draftId":1,"mode":"SLIDESHOW"}""")
        assertThrows(RenderPlanFormatException::class.java) { store.read("job-2") }
        assertTrue(store.delete("job-2"))
        // Deleting a job that is already gone still returns true.
        assertTrue(store.delete("job-2"))
        assertEquals(listOf("job-1"), store.jobIds())
    }
}
