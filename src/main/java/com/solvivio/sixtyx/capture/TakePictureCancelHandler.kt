package com.solvivio.sixtyx.capture

import java.io.File

internal class TakePictureCancelHandler(
    private val destination: File
) : (Throwable?) -> Unit {
    /**
     * The save may still be in progress here, so the callback deletes the file again when it
     * finishes.
     */
    override fun invoke(cause: Throwable?) {
        destination.delete()
    }
}
