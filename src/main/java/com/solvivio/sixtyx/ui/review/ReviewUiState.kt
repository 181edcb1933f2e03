/*
 * Models the review screen as loading, a ready plan with its estimated size in bytes, or invalid
 * with the problems found and, optionally, the sources.
 */
package com.solvivio.sixtyx.ui.review

import com.solvivio.sixtyx.domain.PlanProblem
import com.solvivio.sixtyx.domain.SourceItem
import com.solvivio.sixtyx.domain.TimelapsePlan

sealed interface ReviewUiState {
    data object Loading : ReviewUiState
    data class Ready(val plan: TimelapsePlan, val estimatedBytes: Long) : ReviewUiState
    data class Invalid(val problems: List<PlanProblem>, val sources: List<SourceItem> = emptyList()) : ReviewUiState
}
