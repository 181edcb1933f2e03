/*
 * Groups a draft's source mode, output settings, sources, optional soundtrack URI and end-card
 * flag.
 */
package com.solvivio.sixtyx.domain

data class TimelapsePlan(
    val draftId: Long,
    val mode: SourceMode,
    val settings: OutputSettings,
    val sources: List<SourceItem>,
    val soundtrackUri: String?,
    val includeEndCard: Boolean,
)
