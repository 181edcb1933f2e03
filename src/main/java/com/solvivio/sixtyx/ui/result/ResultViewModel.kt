package com.solvivio.sixtyx.ui.result

/**
 * Progress resets to zero and the phase returns to the caller's choice.
 */
internal fun completedSaveState(
    returnPhase: ResultPhase,
    succeeded: Boolean,
): ResultUiState = ResultUiState(
    phase = returnPhase,
    message = if (succeeded) "Video saved" else "Could not save video",
)
