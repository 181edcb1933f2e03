/*
 * Checks the data layer against real storage with a plain Application. An in-memory Room database
 * backs RoomDraftRepository's ordering, frame appends and export rows. A file database is reopened
 * after its SQLite version is written directly. A DataStore file backs
 * DataStorePreferencesRepository's defaults and validation.
 */
package com.solvivio.sixtyx.data

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.solvivio.sixtyx.domain.DraftSnapshot
import com.solvivio.sixtyx.domain.Entitlement
import com.solvivio.sixtyx.domain.OutputAspect
import com.solvivio.sixtyx.domain.OutputSettings
import com.solvivio.sixtyx.domain.SourceItem
import com.solvivio.sixtyx.domain.SourceKind
import com.solvivio.sixtyx.domain.SourceMode
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = android.app.Application::class)
class RepositoriesTest {
    /**
     * Every frame is given order 0, so any order seen later comes from the repository.
     */
    private fun frame(name: String) = SourceItem(0, 0, "file:///$name", SourceKind.CAPTURED_FRAME, name, null, 4, 4, 0)

    @Test
    fun draftRepositoryKeepsOrderAppendsFramesAndStoresExports() = runBlocking {
        // Main-thread queries are allowed because the test calls the DAO directly from
        // runBlocking.
        val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), SixtyXDatabase::class.java)
            .allowMainThreadQueries().build()
        val drafts = RoomDraftRepository(db.draftDao())
        val settings = OutputSettings(aspect = OutputAspect.SQUARE, width = 1080, height = 1080)
        drafts.saveDraft(DraftSnapshot(mode = SourceMode.CAMERA, settings = settings, sources = listOf(frame("b"), frame("a")), soundtrackUri = null, soundtrackName = null))
        drafts.appendCapturedFrame(1, frame("c"))
        val saved = drafts.observeActive().first()!!
        assertEquals(settings, saved.settings)
        // Orders follow list position rather than name, and the appended frame continues the
        // sequence at 2.
        assertEquals(listOf("b" to 0, "a" to 1, "c" to 2), saved.sources.map { it.displayName to it.order })
        // Appending a source that is not CAPTURED_FRAME fails, and so does replacing sources on
        // draft 2, which does not exist.
        assertTrue(runCatching { drafts.appendCapturedFrame(1, frame("d").copy(kind = SourceKind.IMAGE)) }.isFailure)
        assertTrue(runCatching { drafts.replaceSources(2, emptyList()) }.isFailure)

        // A CANCELLED job carrying DISCARDING_EXPORT_ERROR is what pendingDiscards returns.
        val job = ExportJobEntity("job", 1, ExportState.CANCELLED, 0, "/tmp/part", null, DISCARDING_EXPORT_ERROR, 1)
        drafts.updateExport(job)
        assertEquals(job, drafts.observeExport("job").first())
        assertEquals(listOf(job), drafts.pendingDiscards())
        drafts.deleteDiscardingExport("job")
        assertNull(drafts.observeExport("job").first())
        // Deleting the same discard twice fails instead of quietly doing nothing.
        assertTrue(runCatching { drafts.deleteDiscardingExport("job") }.isFailure)

        drafts.clearActive()
        assertNull(drafts.observeActive().first())
        db.close()
    }

    @Test
    fun databaseAtTheDeclaredVersionOpensWithItsDrafts() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        // Each call builds a new Room instance over the same database file.
        fun open() = Room.databaseBuilder(context, SixtyXDatabase::class.java, "versioned.db").allowMainThreadQueries().build()
        val settings = OutputSettings(aspect = OutputAspect.SQUARE, width = 1080, height = 1080)
        open().apply {
            RoomDraftRepository(draftDao()).saveDraft(DraftSnapshot(mode = SourceMode.CAMERA, settings = settings, sources = emptyList(), soundtrackUri = null, soundtrackName = null))
            close()
        }
        // An installed build wrote the file at the version that SixtyXDatabase declares.
        android.database.sqlite.SQLiteDatabase.openDatabase(context.getDatabasePath("versioned.db").path, null, 0).apply {
            version = 8
            close()
        }
        // Reopening must keep the draft's settings exactly as they were saved.
        val db = open()
        assertEquals(settings, RoomDraftRepository(db.draftDao()).observeActive().first()!!.settings)
        db.close()
    }

    @Test
    fun preferencesFallBackOnBadValuesAndRejectUnsupportedFps() = runBlocking {
        val dir = File(ApplicationProvider.getApplicationContext<android.content.Context>().filesDir, "prefs-test")
        // The store lives under filesDir/prefs-test.
        val store = PreferenceDataStoreFactory.create { File(dir, "test.preferences_pb") }
        val prefs = DataStorePreferencesRepository(store)
        // A fresh store reads back as the default AppPreferences.
        assertEquals(AppPreferences(), prefs.preferences.first())
        prefs.setThemeMode("PURPLE")
        prefs.setOutputDefaults(DefaultOutputSettings(aspect = OutputAspect.LANDSCAPE, fps = 24))
        // An fps of 25 is refused, and the earlier 24 fps defaults stay in place.
        assertTrue(runCatching { prefs.setOutputDefaults(DefaultOutputSettings(fps = 25)) }.isFailure)
        prefs.setEntitlement(Entitlement.FREE)
        prefs.setReviewerAccessGranted(true)
        val read = prefs.preferences.first()
        // The unknown theme "PURPLE" reads back as "DARK".
        assertEquals("DARK", read.themeMode)
        assertEquals(DefaultOutputSettings(aspect = OutputAspect.LANDSCAPE, fps = 24), read.outputDefaults)
        // Reviewer access overrides the cached FREE entitlement, so the effective entitlement is
        // PREMIUM.
        assertEquals(Entitlement.PREMIUM, read.effectiveEntitlement)
    }
}
