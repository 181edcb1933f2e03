package com.solvivio.sixtyx.capture

/**
 * Partial files count too, so an unfinished frame's index is never reused.
 */
private val CAPTURE_FRAME_FILE = Regex("^(\\d+)\\.jpg(?:\\.partial)?$")

internal fun nextCaptureFrameIndex(
    minimumIndex: Int,
    existingFileNames: Sequence<String>
): Int {
    require(minimumIndex >= 0) { "Minimum frame index must not be negative" }
    val highestExisting = existingFileNames
        .mapNotNull { name ->
            CAPTURE_FRAME_FILE.matchEntire(name)?.groupValues?.get(1)?.toIntOrNull()
        }
        .maxOrNull()
    // Continues after the larger of minimumIndex and the highest existing frame, so with minimum 3
    // and files 5.jpg, 7.jpg.partial it returns 8; throws on Int overflow.
    return Math.incrementExact(maxOf(minimumIndex - 1, highestExisting ?: -1))
}
