package com.solvivio.sixtyx.media

import java.io.File

// Deletes the partial output file when an export is cancelled.
internal fun deletePartialOnCancellation(partial: File): Boolean = partial.delete()
