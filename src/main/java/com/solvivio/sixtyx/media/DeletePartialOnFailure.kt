package com.solvivio.sixtyx.media

import java.io.File

// Deletes the partial output file when an export fails.
internal fun deletePartialOnFailure(partial: File): Boolean = partial.delete()
