/*
 * Checks StudioViewModel.importSources on real Room with fake media access. The fake
 * UriAccessManager grants every read and records each release. The fake MediaInspector reports 4
 * by 4 media named after the last path segment. The view model runs on scope, and close() cancels
 * that scope before closing the database so no late work reaches a closed database.
 */
package com.solvivio.sixtyx.ui.studio

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.solvivio.sixtyx.data.DraftRepository
import com.solvivio.sixtyx.data.RoomDraftRepository
import com.solvivio.sixtyx.data.SixtyXDatabase
import com.solvivio.sixtyx.domain.SourceItem
import com.solvivio.sixtyx.domain.SourceKind
import com.solvivio.sixtyx.media.InspectedMedia
import com.solvivio.sixtyx.media.MediaInspector
import com.solvivio.sixtyx.media.UriAccessManager
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Studio view model rules on the real Room repository. */
@RunWith(AndroidJUnit4::class)
class StudioViewModelTest {
    private val database = Room.inMemoryDatabaseBuilder(
        ApplicationProvider.getApplicationContext<Application>(),
        SixtyXDatabase::class.java,
    ).build()
    private val room = RoomDraftRepository(database.draftDao())
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val released = mutableListOf<String>()
    private val uriAccess = object : UriAccessManager {
        override fun persistRead(uri: String) = Result.success(Unit)
        override fun releaseRead(uri: String) = Result.success(Unit).also { released += uri }
    }
    private val inspector = object : MediaInspector {
        override suspend fun inspect(uri: String, kind: SourceKind) =
            Result.success(InspectedMedia(uri.substringAfterLast('/'), null, 4, 4, 0))
        override suspend fun resolveDisplayName(uri: String) = Result.success("track")
    }

    @After
    fun close() {
        scope.cancel()
        database.close()
    }

    @Test
    fun failedImportKeepsTheGrantOfASourceThatWasStoredAnyway() = runBlocking {
        // The sources are stored, then the call fails, as when the reload after storing breaks.
        val drafts = object : DraftRepository by room {
            // Stores the sources through room, then throws anyway.
            override suspend fun replaceSources(draftId: Long, sources: List<SourceItem>) {
                room.replaceSources(draftId, sources)
                throw IOException("reload failed")
            }
        }
        val viewModel = StudioViewModel(drafts, inspector, uriAccess, scope)
        viewModel.importSources(listOf("content://media/b"), SourceKind.IMAGE)
        // Waits up to 5 s for the failure message. The view model must also have cleared isBusy.
        val state = withTimeout(5_000) { viewModel.uiState.first { it.message != null } }
        assertEquals(false, state.isBusy)
        // The source is stored despite the error, and its read grant was not released. A release
        // here would leave a stored source without read access.
        assertEquals(listOf("content://media/b"), room.observeActive().first()!!.sources.map { it.uri })
        assertTrue(released.isEmpty())
    }
}
