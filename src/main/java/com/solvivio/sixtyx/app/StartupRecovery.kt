package com.solvivio.sixtyx.app

import com.solvivio.sixtyx.data.ExportJobEntity
import com.solvivio.sixtyx.data.ExportState

private data class StartupRecovery(
    val discardedDrafts: Int,
    val recoverableExport: ExportJobEntity?,
) {
    // Discarded drafts and pending exports take priority; otherwise only restorable screens are kept.
    fun destinationAfter(restored: Destination): Destination =
        when {
            // Any discarded draft sends the user to the studio, even when an export is pending.
            discardedDrafts > 0 -> Destination.STUDIO
            // Queued and running exports both reopen the export screen; a finished one opens the
            // result screen.
            recoverableExport?.state == ExportState.QUEUED -> Destination.EXPORT
            recoverableExport?.state == ExportState.RUNNING -> Destination.EXPORT
            recoverableExport?.state == ExportState.SUCCEEDED -> Destination.RESULT
            // Restored screens outside this list, and exports in any other state, fall back to the
            // studio.
            restored == Destination.STUDIO ||
                restored == Destination.REVIEW ||
                restored == Destination.PREMIUM ||
                restored == Destination.SETTINGS ||
                restored == Destination.ABOUT ||
                restored == Destination.PRIVACY ||
                restored == Destination.LICENSES -> restored
            else -> Destination.STUDIO
        }
}
