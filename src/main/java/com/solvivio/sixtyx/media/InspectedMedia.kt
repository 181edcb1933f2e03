/*
 * Bundles a source's display name with optional duration, frame size and rotation.
 */
package com.solvivio.sixtyx.media

data class InspectedMedia(
    val displayName: String,
    val durationMs: Long?,
    val width: Int?,
    val height: Int?,
    val rotationDegrees: Int?,
)
