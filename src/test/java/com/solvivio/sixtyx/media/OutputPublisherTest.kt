/*
 * Checks OutputPublisher.copyToDocument. It copies an exported file to a document Uri, reports
 * progress as (copied, total) pairs and returns a Result. Robolectric's shadow ContentResolver
 * maps the Uri to an in-memory stream, so the bytes written can be compared with the source.
 */
package com.solvivio.sixtyx.media

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class OutputPublisherTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Test
    fun copyToDocumentWritesTheVideoAndReportsProgressToTheTotal() = runBlocking {
        // The bytes come from their index, so any dropped or reordered chunk changes the document
        // contents.
        val bytes = ByteArray(20_000) { it.toByte() }
        val file = File(context.filesDir, "exports/job.mp4").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
        val uri = Uri.parse("content://documents/picked.mp4")
        val document = ByteArrayOutputStream()
        shadowOf(context.contentResolver).registerOutputStream(uri, document)
        val reports = mutableListOf<Pair<Long, Long>>()

        val result = OutputPublisher(context).copyToDocument(file, uri) { copied, total -> reports += copied to total }

        assertTrue(result.isSuccess)
        assertArrayEquals(bytes, document.toByteArray())
        // Progress starts at 0 of 20,000, ends at the full total, and the copied counts never go
        // down.
        assertEquals(0L to 20_000L, reports.first())
        assertEquals(20_000L to 20_000L, reports.last())
        assertEquals(reports.map { it.first }.sorted(), reports.map { it.first })
    }

    @Test
    fun copyToDocumentReportsAMissingFileAsFailure() = runBlocking {
        val uri = Uri.parse("content://documents/picked.mp4")
        shadowOf(context.contentResolver).registerOutputStream(uri, ByteArrayOutputStream())

        // The source file does not exist. The copy returns a failed Result instead of throwing.
        val result = OutputPublisher(context).copyToDocument(File(context.filesDir, "gone.mp4"), uri) { _, _ -> }

        assertTrue(result.isFailure)
    }
}
