package com.solvivio.sixtyx.media

import java.io.File

/** Renders a [CompositionSpec] into a file; progress is reported in permille, 0 to 1000. */
interface MediaRenderer {
    suspend fun render(spec: CompositionSpec, destination: File, onProgress: (Int) -> Unit): RenderResult

    /** Stops a render in progress; a render that has not started yet ends as cancelled. */
    fun cancel()
}
