package com.solvivio.sixtyx.media

import java.io.File

import kotlinx.coroutines.CoroutineScope

/**
 * Returns false when the file could not be deleted, including when it no longer exists.
 */
private suspend fun CoroutineScope.deletePartialFile(partial: File): Boolean {
    return partial.delete()
}
