/*
 * Wraps a single job id as a value compared by data-class equality.
 */
package com.solvivio.sixtyx.ui.review

data class QueuedExport(val jobId: String)
