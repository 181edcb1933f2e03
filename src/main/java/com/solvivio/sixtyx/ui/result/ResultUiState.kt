/*
 * Holds the result screen's phase, save progress and message, and derives from the phase alone
 * which actions are allowed.
 */
package com.solvivio.sixtyx.ui.result

data class ResultUiState(
    val phase: ResultPhase = ResultPhase.RESULT_AVAILABLE,
    val saveProgress: Float = 0f,
    val message: String? = null,
) {
    val saving: Boolean get() = phase == ResultPhase.SAVING
    val artifactsAvailable: Boolean
        get() = phase == ResultPhase.RESULT_AVAILABLE ||
            phase == ResultPhase.SAVING ||
            phase == ResultPhase.CLEANUP_START_FAILED
    /**
     * Excludes SAVING, so save and share stay blocked while a copy runs even though the artifacts
     * remain shown.
     */
    val artifactActionsEnabled: Boolean
        get() = phase == ResultPhase.RESULT_AVAILABLE ||
            phase == ResultPhase.CLEANUP_START_FAILED
    val createAnotherEnabled: Boolean
        get() = phase == ResultPhase.RESULT_AVAILABLE
}
