/*
 * Bundles a draft's mode, settings, sources and optional soundtrack; id defaults to 1.
 */
package com.solvivio.sixtyx.domain

data class DraftSnapshot(
    val id: Long = 1,
    val mode: SourceMode,
    val settings: OutputSettings,
    val sources: List<SourceItem>,
    val soundtrackUri: String?,
    val soundtrackName: String?,
)
