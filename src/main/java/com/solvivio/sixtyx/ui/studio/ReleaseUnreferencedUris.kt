package com.solvivio.sixtyx.ui.studio

import com.solvivio.sixtyx.domain.DraftSnapshot
import kotlinx.coroutines.flow.first

// Releases every acquired read grant that the active draft (or the given one
// when none is active) no longer references.
private suspend fun StudioViewModel.releaseUnreferencedUris(draft: DraftSnapshot, acquiredUris: Set<String>) {
    // Reads the stored active draft rather than trusting the passed one, so a grant still used by
    // the committed draft is kept.
    val committed = drafts.observeActive().first() ?: draft
    acquiredUris.forEach { uri ->
        if (!isReferenced(uri, committed, committed.sources)) uriAccess.releaseRead(uri)
    }
}
