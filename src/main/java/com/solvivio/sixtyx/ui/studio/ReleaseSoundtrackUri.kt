package com.solvivio.sixtyx.ui.studio

import com.solvivio.sixtyx.domain.DraftSnapshot
import kotlinx.coroutines.flow.first

// Releases the soundtrack's read grant unless the active draft (or the given
// one when none is active) still references it.
private suspend fun StudioViewModel.releaseSoundtrackUri(draft: DraftSnapshot, uri: String) {
    // Falls back to the given draft only when no draft is active; a referenced soundtrack keeps
    // its read grant.
    val committed = drafts.observeActive().first() ?: draft
    if (!isReferenced(uri, committed, committed.sources)) uriAccess.releaseRead(uri)
}
