package com.solvivio.sixtyx.capture

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * ATOMIC_MOVE means the final name never shows a half-written frame; it throws if an atomic move
 * is impossible.
 */
internal suspend fun moveFrameFile(partialFile: File, finalFile: File): Path =
    Files.move(partialFile.toPath(), finalFile.toPath(), StandardCopyOption.ATOMIC_MOVE)
