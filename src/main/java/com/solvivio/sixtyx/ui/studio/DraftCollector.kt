package com.solvivio.sixtyx.ui.studio

import com.solvivio.sixtyx.domain.DraftSnapshot
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

// Folds each non-null draft emission into the current UI state.
private class DraftCollector(private val model: StudioViewModel) : FlowCollector<DraftSnapshot?> {
    /**
     * A null emission means no active draft and leaves the state unchanged, so earlier draft
     * values stay visible.
     */
    override suspend fun emit(value: DraftSnapshot?) {
        value ?: return
        // update retries the fold if another writer changed the state meanwhile, so withDraft must
        // be free of side effects.
        model.mutableUiState.update { state -> model.withDraft(state, value) }
    }
}
