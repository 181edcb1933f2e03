package com.solvivio.sixtyx.media

import java.io.File

// Deletes the partial output file on the success path.
internal fun deletePartialOnSuccess(partial: File): Boolean = partial.delete()
