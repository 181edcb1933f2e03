package com.solvivio.sixtyx.capture

import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Keeps each draft's captured frames in its own directory, named by the draft id, below
 * [baseDirectory].
 */
class CapturedFrameStore(
    private val baseDirectory: File,
) : CapturedFrameCleaner {
    fun directoryFor(draftId: Long): File = File(baseDirectory, draftId.toString())

    fun ensureDirectoryFor(draftId: Long): File = directoryFor(draftId).apply { mkdirs() }

    override suspend fun deleteDraft(draftId: Long): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            if (!directoryFor(draftId).deleteRecursively()) throw IOException("Captured frames were not deleted")
        }
    }
}
