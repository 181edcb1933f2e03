/*
 * Enumerates the states an export job row can store in its state field.
 */
package com.solvivio.sixtyx.data

enum class ExportState {
    QUEUED,
    RUNNING,
    SUCCEEDED,
    FAILED,
    CANCELLED,
    INTERRUPTED,
    SUCCEEDED_EDITING,
}
