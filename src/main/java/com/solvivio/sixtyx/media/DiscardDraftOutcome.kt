/*
 * Three outcomes of discarding a draft, split around a marker.
 */
package com.solvivio.sixtyx.media

enum class DiscardDraftOutcome {
    COMPLETED,

    FAILED_BEFORE_MARKER,

    FAILED_AFTER_MARKER,
}
