/*
 * One selected source. Null width or height fails PlanValidator's dimension check.
 */
package com.solvivio.sixtyx.domain

data class SourceItem(
    val id: Long,
    val order: Int,
    val uri: String,
    val kind: SourceKind,
    val displayName: String,
    val durationMs: Long?,
    val width: Int?,
    val height: Int?,
    val rotationDegrees: Int?,
)
