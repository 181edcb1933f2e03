/*
 * Three render outcomes: an output file, a coded failure with an optional cause, or cancellation.
 */
package com.solvivio.sixtyx.media

import java.io.File

sealed interface RenderResult {
    data class Success(val file: File) : RenderResult
    data class Failure(val code: String, val cause: Throwable?) : RenderResult
    data object Cancelled : RenderResult
}
