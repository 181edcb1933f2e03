package com.solvivio.sixtyx.capture

/** Deletes the captured frames of a draft. */
fun interface CapturedFrameCleaner {
    /**
     * Failures come back in the Result rather than as exceptions.
     */
    suspend fun deleteDraft(draftId: Long): Result<Unit>
}
