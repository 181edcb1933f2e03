package com.solvivio.sixtyx.media

import java.io.File

// Deletes the partial output file when an export reaches a terminal state.
internal fun deletePartialOnTerminal(partial: File): Boolean = partial.delete()
