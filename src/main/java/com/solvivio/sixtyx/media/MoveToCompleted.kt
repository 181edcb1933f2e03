package com.solvivio.sixtyx.media

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

// Atomically moves the partial file onto the completed file, replacing any existing one.
private fun moveToCompleted(partial: File, completed: File): Path =
    Files.move(
        partial.toPath(),
        completed.toPath(),
        StandardCopyOption.ATOMIC_MOVE,
        StandardCopyOption.REPLACE_EXISTING,
    )
