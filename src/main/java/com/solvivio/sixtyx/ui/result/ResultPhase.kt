/*
 * Names each step of the result screen's save, edit, cleanup and new-draft flow.
 */
package com.solvivio.sixtyx.ui.result

enum class ResultPhase {
    RESULT_AVAILABLE,
    SAVING,
    OPENING_DRAFT,
    DISCARDING,
    CLEANUP_START_FAILED,
    CLEANUP_FAILED,
    PREPARING_DRAFT,
    PREPARATION_FAILED,
    NAVIGATING,
}
